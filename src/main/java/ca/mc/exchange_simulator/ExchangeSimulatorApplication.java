/*
 * Boots the Spring application, turns on asynchronous method execution, binds RegistrationService
 * as a configuration-properties bean, and supplies the shared Jackson mapper.
 */
package ca.mc.exchange_simulator;

import ca.mc.exchange_simulator.service.RegistrationService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Main application class for the market simulator.
 */
@SpringBootApplication
@EnableAsync
@EnableConfigurationProperties(RegistrationService.class)
public class ExchangeSimulatorApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExchangeSimulatorApplication.class, args);
    }
    
    @Bean
    public ObjectMapper objectMapper() {
        // Registering JavaTimeModule lets this mapper read and write java.time values, which a
        // plain ObjectMapper cannot handle.
        return new ObjectMapper().registerModule(new JavaTimeModule());
    }
}
