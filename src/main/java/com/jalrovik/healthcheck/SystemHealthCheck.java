/*
 * Writes a one-off plain-text health report about the host and its RFID readers to a new UTF-8 log
 * file. createSystemHealthCheck builds the file name from a configured concentrator code and the
 * current time, then opens one writer. It passes that writer in turn to the section writers for
 * system, operating system, processors, memory, storage and readers, in that fixed order. Host
 * data comes from OSHI, and the reader section asks each given MultiReader for its capabilities.
 * The processor section sleeps for about one second to sample CPU ticks, so a full run takes at
 * least that long.
 */
package com.jalrovik.healthcheck;

import com.jalrovik.constants.Constants;
import com.jalrovik.llrpmessage.GetReaderCapabilitiesResponse;
import com.jalrovik.uhf.MultiReader;
import com.jalrovik.util.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.PhysicalMemory;
import oshi.software.os.OSSession;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;
import oshi.util.Util;

/**
 * Static-only utility; the private constructor stops it from being instantiated.
 */
public class SystemHealthCheck {

	private SystemHealthCheck() {
	}

	/**
	 * Any IOException from opening or writing the file propagates to the caller. The
	 * try-with-resources still closes the writer, so a partly written report can remain on disk.
	 */
	public static void createSystemHealthCheck(final List<MultiReader> multiReadersList) throws IOException {

		final String uhfConcentratorCode = Utils.retrievePropertyFromConfigurationFile(
				Constants.APPLICATION_PROPERTIES_FILEPATH,
				"abs.concentrator.code");

		final LocalDateTime now = LocalDateTime.now();

		// The name has one-second resolution: for concentrator code C7 it ends in "_C7_", then
		// day_month_year_hour_minute_second, then ".log". Files.newBufferedWriter with no options
		// creates the file or truncates it, so a second run within the same second replaces the
		// earlier report.
		final String systemHealthCheckFileName = Constants.SYSTEM_HEALTH_CHECK_FILEPATH + "_" + uhfConcentratorCode + "_"
				+ now.format(DateTimeFormatter.ofPattern("dd_MM_yyyy_HH_mm_ss")) + ".log";

        final Path systemHealthCheckPath = Paths.get(systemHealthCheckFileName);

        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(systemHealthCheckPath, StandardCharsets.UTF_8)) {

            // The header uses the same captured time as the file name, so the two always match.
            bufferedWriter.write("Healthcheck generated at: " + now.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            bufferedWriter.newLine();

            final SystemInfo systemInfo = new SystemInfo();

            final HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
            final OperatingSystem operatingSystem = systemInfo.getOperatingSystem();

            // The order of these calls is the order of the sections in the file. Each section
            // writer starts with a blank line and a dashed underline, so the sections come out
            // separated without extra code here.
            displaySystemInformation(bufferedWriter, hardwareAbstractionLayer.getComputerSystem());
            displayOperatingSystem(bufferedWriter, operatingSystem);
            displayProcessorInformation(bufferedWriter, hardwareAbstractionLayer.getProcessor());
            displayMemoryInformation(bufferedWriter, hardwareAbstractionLayer.getMemory());
            displayLocalStorageInformation(bufferedWriter, hardwareAbstractionLayer.getDiskStores());

            displayRFIDReadersInformation(bufferedWriter, multiReadersList);
        }
	}

    private static void displaySystemInformation(final BufferedWriter bufferedWriter, final ComputerSystem computerSystem) throws IOException {
        bufferedWriter.newLine();
        bufferedWriter.write("System Information");
        bufferedWriter.newLine();
        bufferedWriter.write("------------------");
        bufferedWriter.newLine();
        bufferedWriter.write("System: " + computerSystem.toString());
        bufferedWriter.newLine();
        bufferedWriter.write("  Firmware: " + computerSystem.getFirmware().toString());
        bufferedWriter.newLine();
        bufferedWriter.write("  Baseboard: " + computerSystem.getBaseboard().toString());
        bufferedWriter.newLine();
    }

    private static void displayOperatingSystem(final BufferedWriter bufferedWriter, final OperatingSystem operatingSystem) throws IOException {
        bufferedWriter.newLine();
        bufferedWriter.write("Operating System");
        bufferedWriter.newLine();
        bufferedWriter.write("----------------");
        bufferedWriter.newLine();
        bufferedWriter.write(operatingSystem.toString());
        bufferedWriter.newLine();

        // getSystemBootTime is in epoch seconds, so Instant.ofEpochSecond prints it as an ISO UTC
        // timestamp. The uptime in seconds is rendered as a readable elapsed time.
        bufferedWriter.write("  Booted: " + Instant.ofEpochSecond(operatingSystem.getSystemBootTime()));
        bufferedWriter.newLine();
        bufferedWriter.write("  Uptime: " + FormatUtil.formatElapsedSecs(operatingSystem.getSystemUptime()));
        bufferedWriter.newLine();
        bufferedWriter.write("  Sessions");
        bufferedWriter.newLine();

        // Writes one indented line per login session; with no sessions, only the "Sessions"
        // heading is written.
        for (final OSSession osSession : operatingSystem.getSessions()) {
            bufferedWriter.write("    " + osSession.toString());
            bufferedWriter.newLine();
        }
    }

    private static void displayProcessorInformation(final BufferedWriter bufferedWriter, final CentralProcessor centralProcessor) throws IOException {
        bufferedWriter.newLine();
        bufferedWriter.write("Processors");
        bufferedWriter.newLine();
        bufferedWriter.write("----------");
        bufferedWriter.newLine();
        bufferedWriter.write(centralProcessor.toString());
        bufferedWriter.newLine();

        final long vendorFrequency = centralProcessor.getProcessorIdentifier().getVendorFreq();
        // A zero or negative value is treated as unknown, and its line is left out; the
        // max-frequency check below follows the same rule.
        if (vendorFrequency > 0) {
            bufferedWriter.write("Vendor Frequency: " + FormatUtil.formatHertz(vendorFrequency));
            bufferedWriter.newLine();
        }

        final long maxFrequency = centralProcessor.getMaxFreq();
        if (maxFrequency > 0) {
            bufferedWriter.write("Max Frequency: " + FormatUtil.formatHertz(maxFrequency));
            bufferedWriter.newLine();
        }

        final long[] currentFrequencies = centralProcessor.getCurrentFreq();
        // Only the first core's value is tested. If it is positive, the whole array is listed,
        // each value formatted by formatHertz and joined with ", ".
        if (currentFrequencies.length > 0 && currentFrequencies[0] > 0) {
            bufferedWriter.write("Current Frequencies: "
                    + Arrays.stream(currentFrequencies).mapToObj(FormatUtil::formatHertz).collect(Collectors.joining(", ")));
            bufferedWriter.newLine();
        }

        // Start with CPU
        final long[] previousTicks = centralProcessor.getSystemCpuLoadTicks();
        // Per-processor ticks are captured together with the system ticks, so both load figures
        // below measure the same window of about one second.
        final long[][] previousProcessorTicks = centralProcessor.getProcessorCpuLoadTicks();
        bufferedWriter.write("CPU, IOWait, and IRQ ticks @ 0 sec: " + Arrays.toString(previousTicks));
        bufferedWriter.newLine();

        // Wait a second...
        Util.sleep(1000);
        // currentTicks is only written to the file. The load calls below read fresh ticks
        // themselves and compare them with the snapshots taken before the sleep.
        final long[] currentTicks = centralProcessor.getSystemCpuLoadTicks();
        bufferedWriter.write("CPU, IOWait, and IRQ ticks @ 1 sec: " + Arrays.toString(currentTicks));
        bufferedWriter.newLine();
        // Calculate total
        bufferedWriter.write(String.format("CPU load: %.1f%%", centralProcessor.getSystemCpuLoadBetweenTicks(previousTicks) * 100));
        bufferedWriter.newLine();
        // getProcessorCpuLoadBetweenTicks returns one fraction per logical processor, and each is
        // scaled to a percentage with one decimal; for example, 0.125 becomes "12.5%".
        bufferedWriter.write("CPU load per processor: " + Arrays.stream(centralProcessor.getProcessorCpuLoadBetweenTicks(previousProcessorTicks))
                .mapToObj(load -> String.format("%.1f%%", load * 100))
                .collect(Collectors.joining(", ")));
        bufferedWriter.newLine();

        // Requests the 1, 5 and 15 minute averages. A negative entry means that average is
        // unavailable and is printed as N/A.
        final double[] loadAverage = centralProcessor.getSystemLoadAverage(3);
        // Only the second and third entries carry a leading space, so the output reads like "0.52
        // 0.48 N/A".
        bufferedWriter.write("CPU load averages [1min/5min/15min]: "
                + (loadAverage[0] < 0 ? "N/A" : String.format("%.2f", loadAverage[0])) + (loadAverage[1] < 0 ? " N/A" : String.format(" %.2f", loadAverage[1]))
                + (loadAverage[2] < 0 ? " N/A" : String.format(" %.2f", loadAverage[2])));
        bufferedWriter.newLine();
    }

    /**
     * Combines OSHI's view of the machine's RAM, per-module details and virtual memory with the
     * JVM's own heap figures from Runtime.
     */
    private static void displayMemoryInformation(final BufferedWriter bufferedWriter, final GlobalMemory globalMemory) throws IOException {
        bufferedWriter.newLine();
        bufferedWriter.write("Memory");
        bufferedWriter.newLine();
        bufferedWriter.write("------");
        bufferedWriter.newLine();
        bufferedWriter.write("Physical Memory: " + globalMemory.toString());
        bufferedWriter.newLine();

        for (final PhysicalMemory physicalMemory : globalMemory.getPhysicalMemory()) {
            bufferedWriter.write("  " + physicalMemory.toString());
            bufferedWriter.newLine();
        }

        bufferedWriter.write("Virtual Memory: " + globalMemory.getVirtualMemory().toString());
        bufferedWriter.newLine();
        bufferedWriter.write("Memory Available for the JVM");
        bufferedWriter.newLine();
        // The %,d flag groups digits, so 268435456 becomes "268,435,456" in an English locale.
        // Total and free describe the current heap, while maximum is the limit it may grow to.
        bufferedWriter.write(String.format("  Total Memory: %,d bytes", Runtime.getRuntime().totalMemory()));
        bufferedWriter.newLine();
        bufferedWriter.write(String.format("  Maximum Memory: %,d bytes", Runtime.getRuntime().maxMemory()));
        bufferedWriter.newLine();
        bufferedWriter.write(String.format("  Free Memory: %,d bytes", Runtime.getRuntime().freeMemory()));
        bufferedWriter.newLine();
    }

    /**
     * Each disk line is followed by its partitions, each prefixed with "|-- "; an empty list
     * leaves only the heading.
     */
    private static void displayLocalStorageInformation(final BufferedWriter bufferedWriter, final List<HWDiskStore> hwDiskStoreList) throws IOException {
        bufferedWriter.newLine();
        bufferedWriter.write("Local Storage");
        bufferedWriter.newLine();
        bufferedWriter.write("-------------");
        bufferedWriter.newLine();

        for (final HWDiskStore hwDiskStore : hwDiskStoreList) {
            bufferedWriter.write(hwDiskStore.toString());
            bufferedWriter.newLine();

            for(final HWPartition hwPartition : hwDiskStore.getPartitions()) {
                bufferedWriter.write("|-- " + hwPartition.toString());
                bufferedWriter.newLine();
            }
        }
    }

    /**
     * Readers are queried one by one in list order, and nothing here catches errors. Any exception
     * from a query therefore ends this section and propagates out of createSystemHealthCheck.
     */
    private static void displayRFIDReadersInformation(final BufferedWriter bufferedWriter, final List<MultiReader> multiReadersList) throws IOException {
        bufferedWriter.newLine();
        bufferedWriter.write("RFID Readers");
        bufferedWriter.newLine();
        bufferedWriter.write("------------");
        bufferedWriter.newLine();

        for (final MultiReader multiReader : multiReadersList) {
            bufferedWriter.write("->" + multiReader.getIpAddress());
            bufferedWriter.newLine();

            // The capabilities response is fetched once per reader and reused for all six detail
            // lines. The extra blank line after them separates one reader from the next.
            final GetReaderCapabilitiesResponse readerCapabilitiesResponse = multiReader.getReaderResponse("show rfid llrp capabilities", GetReaderCapabilitiesResponse.class);

            bufferedWriter.write("  |- Model name: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getModelName());
            bufferedWriter.newLine();
            bufferedWriter.write("  |- Firmware version: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getFirmwareVersion());
            bufferedWriter.newLine();
            bufferedWriter.write("  |- Software version: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getSoftwareVersion());
            bufferedWriter.newLine();
            bufferedWriter.write("  |- Serial number: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getSerialNumber());
            bufferedWriter.newLine();
            bufferedWriter.write("  |- FPGA Version: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getFpgaVersion());
            bufferedWriter.newLine();
            bufferedWriter.write("  |- PCBA Version: " + readerCapabilitiesResponse.getImpinjDetailedVersion().getPcbaVersion());
            bufferedWriter.newLine();
            bufferedWriter.newLine();
        }
    }
}
