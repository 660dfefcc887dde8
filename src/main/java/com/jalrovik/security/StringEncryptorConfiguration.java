package com.jalrovik.security;

import com.ulisesbocchio.jasyptspringboot.configuration.StringEncryptorBuilder;
import com.ulisesbocchio.jasyptspringboot.properties.JasyptEncryptorConfigurationProperties;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * The jasypt encryptor, keyed by jasypt.encryptor.password (ABS_INSTANCE_ID), that decrypts the ENC(...)
 * values and that {@link PropertyEncryptor} encrypts the sensitive credentials with.
 */
@Configuration
public class StringEncryptorConfiguration {

    /**
     * The method is static, so Spring can call it without first creating this configuration class.
     * jasypt-spring-boot looks up its encryptor bean by this name.
     */
    @Bean("jasyptStringEncryptor")
    public static StringEncryptor jasyptStringEncryptor(ConfigurableEnvironment environment) {
        // Settings are read from the environment under the jasypt.encryptor prefix.
        return new StringEncryptorBuilder(JasyptEncryptorConfigurationProperties.bindConfigProps(environment),
                "jasypt.encryptor").build();
    }
}
