/*
 * On application ready, rewrites two sensitive entries of the application properties file into
 * ENC(...) form using the injected Jasypt encryptor. The file is looked for at the configured
 * path, then one directory up; if neither exists an error is logged and nothing changes. Lines are
 * matched after trimming, and a line already holding ENC( is left alone, so a rerun does not
 * encrypt twice. The file is rewritten only when a line changed, and read or write failures are
 * logged, not rethrown.
 */
package com.jalrovik.security;

import com.jalrovik.constants.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class PropertyEncryptor implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger logger = LoggerFactory.getLogger(PropertyEncryptor.class);

    private final StringEncryptor encryptor;

    public PropertyEncryptor(@Qualifier("jasyptStringEncryptor") StringEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        Path filePath = Path.of(Constants.APPLICATION_PROPERTIES_FILEPATH);
        if (!Files.exists(filePath)) {
            filePath = Path.of("../" + Constants.APPLICATION_PROPERTIES_FILEPATH);
        }
        if (!Files.exists(filePath)) {
            logger.error("File application.properties not found in the 'config' folder!");
            return;
        }

        try {
            List<String> lines = Files.readAllLines(filePath);
            boolean needsUpdate = false;

            List<String> propertiesToEncrypt = List.of(
                    "spring.ssl.bundle.jks.absbundle.keystore.password",
                    "abs.sysuser.password");

            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();

                for (String property : propertiesToEncrypt) {
                    // A line written as key = value, with spaces before the equals sign, does not
                    // match, because the prefix checked is key= exactly.
                    if (line.startsWith(property + "=") && !line.contains("ENC(")) {
                        String originalValue = line.substring((property + "=").length()).trim();
                        String encryptedValue = encryptor.encrypt(originalValue);
                        // The new line loses any leading whitespace of the original and the spaces
                        // around the value, since both were trimmed before encrypting.
                        lines.set(i, property + "=ENC(" + encryptedValue + ")");
                        needsUpdate = true;
                    }
                }
            }

            if (needsUpdate) {
                // Writes every line back, including the untouched ones.
                Files.write(filePath, lines);
                logger.warn("Sensitive credentials encrypted and saved to {}", Constants.APPLICATION_PROPERTIES_FILEPATH);
            } else {
                logger.info("Sensitive credentials are already encrypted.");
            }
        } catch (IOException e) {
            logger.error("Error while trying to encrypt sensitive credentials!", e);
        }
    }

}
