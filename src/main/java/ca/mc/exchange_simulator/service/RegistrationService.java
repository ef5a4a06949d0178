/*
 * Checks team credentials against a map of team id to password, bound from the
 * hackathon.registration properties along with an enabled flag.
 */
package ca.mc.exchange_simulator.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;

/**
 * Team registration and authentication management
 */
@Service
@ConfigurationProperties(prefix = "hackathon.registration")
public class RegistrationService {
    private boolean enabled = true;
    /**
     * Empty unless configured; while it is empty, every authentication fails and no team counts as
     * registered.
     */
    private Map<String, String> teams = new HashMap<>();
    
    public boolean isRegistrationEnabled() {
        return enabled;
    }
    
    /**
     * Authenticate a team by team_id and password
     */
    public boolean authenticateTeam(String teamId, String password) {
        // A null id or password is rejected before any lookup.
        if (teamId == null || password == null) {
            return false;
        }
        
        String expectedPassword = teams.get(teamId);
        // An unknown team yields a null expected password and so false; otherwise the match is
        // exact and case-sensitive.
        return expectedPassword != null && expectedPassword.equals(password);
    }
    
    /**
     * Check if team is registered
     */
    public boolean isTeamRegistered(String teamId) {
        return teams.containsKey(teamId);
    }
    
    // Setters for Spring configuration property binding
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Binding replaces the whole map rather than merging into it.
     */
    public void setTeams(Map<String, String> teams) {
        this.teams = teams;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public Map<String, String> getTeams() {
        return teams;
    }
}
