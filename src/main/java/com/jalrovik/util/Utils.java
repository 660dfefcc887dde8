/*
 * Static helpers for directories, string padding, executor shutdown, property lookup, in-place
 * line replacement, zipping and cause chains, plus one instance method that builds a MultiReader
 * with the injected antenna DAO and application properties. The line replacement reads the file
 * into memory, swaps lines, then rewrites it.
 */
package com.jalrovik.util;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.dao.AntennaDao;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.uhf.MultiReader;
import com.jalrovik.uhf.UhfConcentratorManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class Utils {
    /**
     * Pattern used by nowDateTimeFormatted: 24-hour clock with millisecond precision.
     */
    public static final String DEFAULT_LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static LoggingHandler logger = new LoggingHandler(Utils.class);

    @Autowired
    private AntennaDao antennaDao;

    @Autowired
    private ApplicationProperties property;
    
    public static void createFolder(String path) throws IOException {
        // An empty path is skipped; createDirectory makes only the last element, so the parent
        // must already exist.
        if (path.length() > 0) {
            Path directory = Paths.get(path);
            if (!Files.isDirectory(directory)) {
                Files.createDirectory(directory);
            }
        } 
    }
    
    /**
     * Pads only one-character values, e.g. "7" becomes "07"; "" and "123" come back unchanged.
     */
    public static String fill2chars(String value) {
        if (value.length() == 1) {
            return "0" + value;
        }
        else {
            return value;
        }
    }

    /**
     * Example: leftPad("42", 5, '0', false) gives "00042"; with trimToSize true, "abcdef" at
     * length 3 gives "abc", keeping the leading characters. Without trimming, longer values pass
     * through because the loop count is negative.
     */
    public static String leftPad(String strValue, int fieldLength, char charToFill, boolean trimToSize) {
        if (strValue == null) {
            return null;
        }
        
        StringBuilder builder = new StringBuilder();
        
        if (trimToSize && strValue.length() > fieldLength) {
            strValue = strValue.substring(0, fieldLength);
        }

        int actualLength = strValue.length();
        int noMissingCharacters = fieldLength - actualLength;
        for (int i = 0; i < noMissingCharacters; i++) {
            builder.append("" + charToFill);
        }
        builder.append(strValue);

        return builder.toString();
    }

    public static void shutdownAndAwaitTerminationExecutorService(ExecutorService pool, long timeout) {
        if (pool == null) {
            return;
        }
        
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Two-phase shutdown: the first wait lets running tasks finish; only then are they
            // interrupted.
            if (!pool.awaitTermination(timeout, TimeUnit.MILLISECONDS)) { 
                pool.shutdownNow(); // Cancel currently executing tasks
            }

            // Gives interrupted tasks a second timeout to stop, so the worst case is about twice
            // the timeout; a failure is only logged, not thrown.
            if (!pool.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                Exception ex = new Exception("Executor Service failed to shut down!");
                logger.error(ex);
            }
        }
        catch (InterruptedException ie) {
            pool.shutdownNow(); // re-cancel if current thread also interrupted
            Thread.currentThread().interrupt(); // preserve interrupt status
        }
    }

 
    public MultiReader createMultiReader(
        WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO,
        UhfConcentratorManager uhfConcentratorManager
    ) {
        if (workstationUhfReaderConfigurationDTO == null) {
            throw new IllegalArgumentException("WorkstationUHFReader cannot be null!");
        }
        
        // Antennas are looked up by the reader configuration id, so the DTO's reader configuration
        // entity must be non-null.
        return new MultiReader(
            workstationUhfReaderConfigurationDTO, 
            antennaDao.getAntennaEntityListForReaderConfiguration(
                workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getUhfReaderConfigurationId()
            ),
            uhfConcentratorManager,
            property
        );
    }
    
    public static String nowDateTimeFormatted() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(DEFAULT_LOG_DATE_TIME_FORMAT));
    }
    
    /**
     * Returns null both when the property is absent and when the file cannot be read; the read
     * error is logged.
     */
    public static String retrievePropertyFromConfigurationFile(String fileName, String propertyName) {
        String propertyValue = null;
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(fileName)) {
            properties.load(fis);
            propertyValue = properties.getProperty(propertyName);
        }
        catch(IOException ioe) {
            logger.error(ioe);
        }
        
        return propertyValue;
    }

    public static void replaceTextInFile(Map<String, String> changes, String filePath) {
        // A read failure throws UncheckedIOException before the file is opened for writing, so the
        // file stays as it was.
        List<String> modifiedFileContents = getModifiedFileContentsAsList(changes, filePath);
        
        storeListToFile(modifiedFileContents, filePath);
    }
    
    private static List<String> getModifiedFileContentsAsList(Map<String, String> changes, String filePath) {
        List<String> listFileLines = getOriginalFileContentsAsList(filePath);
        
        for (int i = 0; i < listFileLines.size(); i++) {
            // Each key is a line prefix and the whole line is replaced, e.g. {"port=" ->
            // "port=8080"} turns "port=80" into "port=8080"; the first matching entry in map
            // iteration order wins.
            for (Map.Entry<String, String> entry : changes.entrySet()) {
                String textToFind   = entry.getKey();
                String newLineValue = entry.getValue();
                if (listFileLines.get(i).startsWith(textToFind)) {
                    listFileLines.set(i, newLineValue);
                    break;
                }
            }
        }

        return listFileLines;
    }

    private static List<String> getOriginalFileContentsAsList(String filePath) {
        List<String> listFileLines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                listFileLines.add(line);
            }
        } 
        catch (IOException ex) {
            logger.error("Failed to read file: " + filePath, ex);
            throw new UncheckedIOException(ex);
        }
        
        return listFileLines;
    }
    
    private static void storeListToFile(List<String> listFileLines, String filePath) {
        // FileWriter truncates the file, and newLine writes the platform line separator whatever
        // the original endings were; write errors are logged, not rethrown.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePath))) {
            for (String line : listFileLines) {
                bw.write(line);
                bw.newLine();
            }
        } 
        catch (IOException ex) {
          logger.error("Failed to write to file: " + filePath, ex);
        }
    }

    public static String extractPropertyValue(String content, String propertyName) {
        if (propertyName == null) {
            return null;
        }
        
        // Splits on single CR or LF characters, so CRLF leaves empty entries, which the length
        // check below skips.
        String[] contentLines = content.split("[\r\n]");
        for (String contentLine: contentLines) {
            String[] pair = contentLine.split("[=]");
            // Only lines with exactly one '=' match: "a=b=c" gives three parts and "key=" gives
            // one, so empty values are never returned. The key is compared exactly, without
            // trimming.
            if (pair.length == 2) {
                if (propertyName.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        
        return null;
    }

    /**
     * Entries are named by file name alone, so two sources with the same name in different folders
     * make ZipOutputStream throw a duplicate-entry ZipException.
     */
    public static void zipFiles(String destinationFile, List<String> sourceFiles) throws IOException {
        try (
            FileOutputStream fos = new FileOutputStream(destinationFile);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
        ) {
            for(String sourceFile: sourceFiles) {
                File fileToZip = new File(sourceFile);
                zipFile(zipOut, fileToZip);
            }
        } 
    }

    private static void zipFile(
        ZipOutputStream zipOut,
        File fileToZip
    ) throws IOException {
        try (FileInputStream fis = new FileInputStream(fileToZip)) {
            ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
            zipOut.putNextEntry(zipEntry);
    
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of stream; each entry is closed implicitly by the next
            // putNextEntry or when the stream closes.
            while((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }
        } 
    }
 
    /**
     * Walks the cause chain from the given throwable outward; an empty list results for null.
     */
    public static List<Throwable> retrieveExceptionsList(
        Throwable ex
    ) {
        List<Throwable> exceptionsList = new ArrayList<>();
        Throwable current = ex;
        // The contains check stops at a cycle, e.g. A caused by B caused by A yields [A, B].
        while (current != null && !exceptionsList.contains(current)) {
            exceptionsList.add(current);
            current = current.getCause();
        }
    
        return exceptionsList;
    }

}
