/*
 * Issues and checks signed JWTs that bind a student to a scenario and a freshly generated run id.
 * generateToken signs with an HMAC key built from the configured secret. validateAndExtract
 * rebuilds the same key to verify signature and expiry, so both must see the same secret.
 */
package ca.mc.exchange_simulator.service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * JWT token generation and validation
 */
@Service
public class TokenService {
    
    @Value("${hackathon.jwt.secret:your-secret-key-at-least-64-bytes-long-for-hs512-security-algorithm-needs-to-be-secure}")
    private String secret;
    
    @Value("${hackathon.jwt.expiration-minutes:30}")
    private int expirationMinutes;
    
    private SecretKey getSigningKey() {
        // Key bytes are the UTF-8 encoding of the secret; HS512 signing needs at least 64 bytes,
        // so a shorter secret makes generateToken throw.
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Generate JWT token for a student-scenario pair
     */
    public String generateToken(String studentId, String scenarioId) {
        Instant now = Instant.now();
        Instant expiresAt = now.plus(expirationMinutes, ChronoUnit.MINUTES);
        String runId = generateRunId();
        
        return Jwts.builder()
            .setSubject(studentId)
            .claim("run_id", runId)
            .claim("scenario_id", scenarioId)
            .setIssuedAt(Date.from(now))
            .setExpiration(Date.from(expiresAt))
            .signWith(getSigningKey(), SignatureAlgorithm.HS512)
            .compact();
    }
    
    /**
     * Validate and decode JWT token
     */
    public Map<String, Object> validateAndExtract(String token) {
        try {
            Claims claims = Jwts.parserBuilder()
                .setSigningKey(getSigningKey())
                .build()
                .parseClaimsJws(token)
                .getBody();
            
            // Map.of rejects null values, so the token must carry a subject, run_id and
            // scenario_id, as tokens from generateToken do.
            return Map.of(
                "student_id", claims.getSubject(),
                "run_id", claims.get("run_id"),
                "scenario_id", claims.get("scenario_id")
            );
        } catch (JwtException | IllegalArgumentException e) {
            // Bad signatures, expired or malformed tokens, and null or empty input all end here as
            // null.
            return null;
        }
    }
    
    /**
     * Check if token is valid without throwing exception
     */
    public boolean isValid(String token) {
        return validateAndExtract(token) != null;
    }
    
    private String generateRunId() {
        // The id is "run_", then the current epoch milliseconds, an underscore and eight random
        // letters or digits.
        return "run_" + System.currentTimeMillis() + "_" + 
               RandomStringUtils.randomAlphanumeric(8);
    }
    
    // Setters
    public void setSecret(String secret) {
        this.secret = secret;
    }
    
    public void setExpirationMinutes(int minutes) {
        this.expirationMinutes = minutes;
    }
}
