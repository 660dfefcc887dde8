/*
 * Drives one LLRP RFID reader through an ABSLLRPConnector. It connects, sends a fixed sequence of
 * configuration requests, installs and starts a single ROSpec, and then turns the reader's
 * asynchronous messages into keepalive acknowledgements, GPI change events and deduplicated
 * barcode strings for registered listeners. The ROSpec is built either from a default template or
 * from a WorkstationUhfReaderConfigurationDTO plus a list of AntennaEntity rows. Vendor custom
 * parameters are added only when the brand number equals VENDOR_IMPINJ. Callers set the DTO and
 * the antenna list before run or configureReader, because building the ROSpec reads those fields.
 * The connector, the keepalive timestamp and the set of seen barcodes are shared between the
 * outgoing calls and messageReceived, which the connector calls with this instance as its
 * endpoint.
 */
package com.jalrovik.rfid;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.dto.UhfReaderFrequencyDTO;
import com.jalrovik.dto.WorkstationUhfReaderConfigurationDTO;
import com.jalrovik.entities.AntennaEntity;
import com.jalrovik.entities.ReaderConfigurationEntity;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.util.Utils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.llrp.ltk.generated.custom.enumerations.ImpinjFixedFrequencyMode;
import org.llrp.ltk.generated.custom.enumerations.ImpinjInventorySearchType;
import org.llrp.ltk.generated.custom.enumerations.ImpinjLinkMonitorMode;
import org.llrp.ltk.generated.custom.enumerations.ImpinjLowDutyCycleMode;
import org.llrp.ltk.generated.custom.messages.IMPINJ_ENABLE_EXTENSIONS;
import org.llrp.ltk.generated.custom.messages.IMPINJ_ENABLE_EXTENSIONS_RESPONSE;
import org.llrp.ltk.generated.custom.parameters.ImpinjFixedFrequencyList;
import org.llrp.ltk.generated.custom.parameters.ImpinjGPIDebounceConfiguration;
import org.llrp.ltk.generated.custom.parameters.ImpinjInventorySearchMode;
import org.llrp.ltk.generated.custom.parameters.ImpinjLinkMonitorConfiguration;
import org.llrp.ltk.generated.custom.parameters.ImpinjLowDutyCycle;
import org.llrp.ltk.generated.enumerations.AISpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.GPIPortState;
import org.llrp.ltk.generated.enumerations.GetReaderCapabilitiesRequestedData;
import org.llrp.ltk.generated.enumerations.GetReaderConfigRequestedData;
import org.llrp.ltk.generated.enumerations.KeepaliveTriggerType;
import org.llrp.ltk.generated.enumerations.NotificationEventType;
import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.ADD_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION;
import org.llrp.ltk.generated.messages.DELETE_ACCESSSPEC;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.DISABLE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_EVENTS_AND_REPORTS;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.messages.KEEPALIVE;
import org.llrp.ltk.generated.messages.KEEPALIVE_ACK;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.parameters.AISpec;
import org.llrp.ltk.generated.parameters.AISpecStopTrigger;
import org.llrp.ltk.generated.parameters.AntennaConfiguration;
import org.llrp.ltk.generated.parameters.C1G2InventoryCommand;
import org.llrp.ltk.generated.parameters.C1G2RFControl;
import org.llrp.ltk.generated.parameters.C1G2SingulationControl;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.EventNotificationState;
import org.llrp.ltk.generated.parameters.EventsAndReports;
import org.llrp.ltk.generated.parameters.GPIPortCurrentState;
import org.llrp.ltk.generated.parameters.GPOWriteData;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.KeepaliveSpec;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.RFReceiver;
import org.llrp.ltk.generated.parameters.RFTransmitter;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationSpec;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BitList;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.LLRPParameter;
import org.llrp.ltk.types.TwoBitField;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

/**
 * Acts as the endpoint of its own connector, so messageReceived and errorOccured get whatever the
 * connection delivers. Requests go through transact, which waits up to a timeout for the matching
 * reply. Keepalive acks and the events-and-reports message use send instead.
 */
public class RFIDReader implements LLRPEndpoint {

    /**
     * Replaced on every connect and null until the first one, so every method that transacts,
     * sends or logs the host and port needs connect to have run first.
     */
    private ABSLLRPConnector reader;

    /**
     * Prefix added to the log lines written by this class; it is public, so other code can reuse
     * it.
     */
    public static final String ABSLLRP = "ABS.LLRP - ";
    /**
     * Compared with the brand number from the DTO (in createAiSpec) and with the manufacturer
     * number from the capabilities response (in configureReader); on a match, vendor custom
     * parameters are included.
     */
    private static final int VENDOR_IMPINJ = 25882;
    /**
     * The single ROSpec ID used for add, enable, start, stop and disable. It is also the
     * InventoryParameterSpec ID in configured AISpecs and the message ID of
     * ENABLE_EVENTS_AND_REPORTS.
     */
    private static final int ROSPEC_ID = 123;
    /**
     * EPC_96 strings shorter than this many characters are passed to Utils.leftPad with this
     * length and CHAR_FILL.
     */
    private static final int EPC_96_MAX_LENGTH = 24;
    private static final char CHAR_FILL = '0';
    /**
     * Keepalive period in milliseconds requested from the reader. Together with
     * MISSED_KEEPALIVE_THRESHOLD it sets the 3 × 3000 = 9000 ms window that isReaderConnected
     * checks.
     */
    private static final int KEEPALIVE_PERIODIC_TRIGGER_VALUE = 3000;
    /**
     * Sent to the reader as the link monitor down threshold, and also used locally as the
     * multiplier in isReaderConnected.
     */
    private static final int MISSED_KEEPALIVE_THRESHOLD = 3;

    /**
     * Values compared with ReaderConfigurationEntity.getReaderStartStopControl. Only
     * CONTROLLED_BY_LOW_DUTY_CYCLE is checked in this class, where it decides whether low duty
     * cycle is enabled.
     */
    public static final int CONTROLLED_BY_KEYBOARD = 0;
    public static final int CONTROLLED_BY_LOW_DUTY_CYCLE = 1;
    public static final int CONTROLLED_BY_SENSOR = 2;

    /**
     * Zero values sent for the low duty cycle empty-field timeout and field ping interval whenever
     * low duty cycle mode is Disabled.
     */
    public static final int NO_LDC_EMPTY_FIELD_TIMEOUT = 0;
    public static final int NO_LDC_FIELD_PING_INTERVAL = 0;

    /**
     * Timeout for connect and for most transact calls; enableGPI uses its own 2000 ms. A change
     * applies only to calls made after it.
     */
    private int timeoutMilliSeconds = 1000;
    /**
     * These values go into the C1G2 singulation control of the configured AISpec; tagDuration is
     * passed as the tag transit time.
     */
    private short tagPopulation = 32;
    private int tagDuration = 0;
    /**
     * Time of the last keepalive or of the last successful connect; isReaderConnected measures
     * from it. Null before the first connect.
     */
    private LocalDateTime keepAliveTime;
    /**
     * Updated on every tag report, including EPCs already in barcodeSet, so it holds the time of
     * the last read rather than of the last new barcode.
     */
    private LocalDateTime receiveBarcodeTime;
    /**
     * Names of the two EPC parameter types, read once from throwaway instances and compared with
     * each reported parameter's name in getEPCString.
     */
    private static final String EPC_96_NAME = new EPC_96().getName();
    private static final String EPC_DATA_NAME = new EPCData().getName();
    /**
     * Set through setWorkstationUHFReader. When null, addROSpecFailover falls back to the default
     * ROSpec.
     */
    private WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO;

    /**
     * Antennas of any configuration; createAiSpec keeps only those whose configuration ID matches
     * the DTO's reader configuration and that are active.
     */
    private List<AntennaEntity> antennaEntityList;

    /**
     * Created in the constructor and set back to null by clearListenersList.
     */
    private List<ABSGPIChangeListener> gpiChangeListeners;
    private List<ABSBarcodeListener> barcodeListeners;
    /**
     * EPC strings already handed to barcode listeners; a false result from Set.add suppresses
     * repeats until clearBarcodeSet, startROSpec, deleteROSpecs or deleteAccessSpecs empties the
     * set.
     */
    private Set<String> barcodeSet = Collections.synchronizedSet(new HashSet<>());

    private LoggingHandler logger = new LoggingHandler(this.getClass());
    private ApplicationProperties property;

    /**
     * Stores the properties that setGPOState reads for the lights switch, and creates both
     * listener lists.
     */
    public RFIDReader(ApplicationProperties property) {
        this.property = property;
        initListenerList();
    }

    /**
     * Creates each list only if its field is null, so existing registrations are never replaced.
     */
    private void initListenerList() {
        if (gpiChangeListeners == null) {
            gpiChangeListeners = Collections.synchronizedList(new ArrayList<>());
        }
        if (barcodeListeners == null) {
            barcodeListeners = Collections.synchronizedList(new ArrayList<>());
        }
    }

    /**
     * Forgets the delivered EPCs, so the next report of each tag reaches the listeners again.
     */
    public void clearBarcodeSet(){
        barcodeSet.clear();
    }

    /**
     * Attaches the given inventory command object as is, so one instance can be shared by several
     * antennas. A transmitter is always set. A receiver block is added only when the sensitivity
     * index is not 1: index 1 leaves RFReceiver unset, while index 5 adds it.
     */
    private AntennaConfiguration createAntennaConfiguration(UnsignedShort antennaID, UnsignedShort txChannelIndex, UnsignedShort txHopTableID, UnsignedShort rTransmitPower, UnsignedShort receiverSensitivity, C1G2InventoryCommand airProtocolInventoryCommandSettings) {

        AntennaConfiguration conf = new AntennaConfiguration();
        conf.setAntennaID(antennaID);
        conf.addToAirProtocolInventoryCommandSettingsList(airProtocolInventoryCommandSettings);

        RFTransmitter rFTransmitter = createRFTransmiter(txChannelIndex, txHopTableID, rTransmitPower);
        conf.setRFTransmitter(rFTransmitter);

        if (receiverSensitivity.intValue() != 1) {

            RFReceiver rFReceiver = createRFReceiver(receiverSensitivity);
            conf.setRFReceiver(rFReceiver);
        }
        return conf;
    }

    private RFReceiver createRFReceiver(UnsignedShort receiverSensitivity) {
        RFReceiver rFReceiver = new RFReceiver();
        rFReceiver.setReceiverSensitivity(receiverSensitivity);
        return rFReceiver;
    }

    private RFTransmitter createRFTransmiter(UnsignedShort txChannelIndex, UnsignedShort txHopTableID, UnsignedShort txPower) {
        RFTransmitter rFTransmitter = new RFTransmitter();
        rFTransmitter.setChannelIndex(txChannelIndex);
        rFTransmitter.setHopTableID(txHopTableID);
        rFTransmitter.setTransmitPower(txPower);
        return rFTransmitter;
    }

    /**
     * generate default ROSpec
     */
    private ROSpec buildROSpec() {
        // A null DTO makes buildROSpec use the parameterless createAiSpec, so the null antenna
        // list, population 32 and transit time 0 are never read on this path.
        return buildROSpec(null, null, (short) 32, 0);

    }

    /**
     * generate new ROSpec
     */
    private ROSpec buildROSpec(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO, List<AntennaEntity> antennaEntityList, short tagPopulation, int tagTransitTime) {
        // create a new rospec
        ROSpec roSpec = new ROSpec();
        // The ROSpec is created Disabled under the fixed ROSPEC_ID; enableROSpec and then
        // startROSpec must follow before the reader inventories.
        roSpec.setPriority(new UnsignedByte(0));
        roSpec.setCurrentState(new ROSpecState(ROSpecState.Disabled));
        roSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        // create a boundary spec
        ROBoundarySpec roBoundarySpec = createRoBoundarySpec();
        roSpec.setROBoundarySpec(roBoundarySpec);
        // add an antenna inventory spec (AISpec)
        AISpec aiSpec = workstationUhfReaderConfigurationDTO == null ? createAiSpec() : createAiSpec(workstationUhfReaderConfigurationDTO, antennaEntityList, tagPopulation, tagTransitTime);
        roSpec.addToSpecParameterList(aiSpec);
        // add report spec
        ROReportSpec roReportSpec = createRoReportSpec();
        TagReportContentSelector reportContent = createTagReportContentSelector();
        roReportSpec.setTagReportContentSelector(reportContent);
        roSpec.setROReportSpec(roReportSpec);
        return roSpec;
    }

    private ROReportSpec createRoReportSpec() {
        ROReportSpec roReportSpec = new ROReportSpec();
        // Upon_N_Tags_Or_End_Of_ROSpec with N = 1 asks for an RO_ACCESS_REPORT after every tag, so
        // receiveBarcodeEvent sees reads one by one rather than in batches.
        roReportSpec.setROReportTrigger(new ROReportTriggerType(ROReportTriggerType.Upon_N_Tags_Or_End_Of_ROSpec));
        roReportSpec.setN(new UnsignedShort(1));
        return roReportSpec;
    }

    private ROBoundarySpec createRoBoundarySpec() {
        ROBoundarySpec roBoundarySpec = new ROBoundarySpec();
        // set trigger to null
        ROSpecStartTrigger startTrig = new ROSpecStartTrigger();
        // With a Null start trigger, the ROSpec starts only on an explicit START_ROSPEC, which
        // startROSpec sends.
        startTrig.setROSpecStartTriggerType(new ROSpecStartTriggerType(ROSpecStartTriggerType.Null));
        roBoundarySpec.setROSpecStartTrigger(startTrig);
        // set stop trigger to null
        ROSpecStopTrigger stopTrig = new ROSpecStopTrigger();
        // A Null stop trigger does not use the duration value and keeps the ROSpec running until
        // STOP_ROSPEC is sent by stopROSpec.
        stopTrig.setDurationTriggerValue(new UnsignedInteger(0));
        stopTrig.setROSpecStopTriggerType(new ROSpecStopTriggerType(ROSpecStopTriggerType.Null));
        roBoundarySpec.setROSpecStopTrigger(stopTrig);
        return roBoundarySpec;
    }

    private TagReportContentSelector createTagReportContentSelector() {
        TagReportContentSelector reportContent = new TagReportContentSelector();
        // Each report carries the AccessSpec ID, antenna ID, first-seen timestamp and peak RSSI
        // along with the EPC, but receiveBarcodeEvent reads only the EPC.
        reportContent.setEnableAccessSpecID(new Bit(true));
        reportContent.setEnableAntennaID(new Bit(true));
        reportContent.setEnableChannelIndex(new Bit(false));
        reportContent.setEnableFirstSeenTimestamp(new Bit(true));
        reportContent.setEnableInventoryParameterSpecID(new Bit(false));
        reportContent.setEnableLastSeenTimestamp(new Bit(false));
        reportContent.setEnablePeakRSSI(new Bit(true));
        reportContent.setEnableROSpecID(new Bit(false));
        reportContent.setEnableSpecIndex(new Bit(false));
        reportContent.setEnableTagSeenCount(new Bit(false));
        return reportContent;
    }

    /**
     * enables impinj extension custom extension to the LLRP protocol
     *
     * @throws TimeoutException
     */
    private IMPINJ_ENABLE_EXTENSIONS_RESPONSE enableImpinjExt() throws TimeoutException {
        IMPINJ_ENABLE_EXTENSIONS_RESPONSE response = null;
        IMPINJ_ENABLE_EXTENSIONS message = new IMPINJ_ENABLE_EXTENSIONS();
        // Builds a three-bit version field by clearing all three bits and then setting bit 2, and
        // sends it in the enable-extensions request.
        BitList data = new BitList(3);
        for (int i = 0; i < 3; i++) {
            data.clear(i);
        }
        data.set(2);
        message.setVersion(data);
        // The result is null when transact returns no reply, and logging is skipped in that case.
        // configureReader ignores the returned value.
        response = (IMPINJ_ENABLE_EXTENSIONS_RESPONSE) reader.transact(message, timeoutMilliSeconds);

        if (response != null){
            logResponse(response.getLLRPStatus(), "enabling Impinj Extension.");
        }

        return response;
    }

    /**
     * build the antenna inventory spec (AISpec)
     * <p>
     * the AISpec is used to specify the antennas that are enabled
     * and the protocol to use (we are using EPC C1 GEN2).
     * </p>
     */
    private AISpec createAiSpec() {
        // create an AISpec object
        AISpec aispec = new AISpec();
        // set the stop trigger
        AISpecStopTrigger aiStopTrigger = createAISpecStopTrigger();
        aispec.setAISpecStopTrigger(aiStopTrigger);
        //set all antennas
        UnsignedShortArray antennaIDs = new UnsignedShortArray();
        antennaIDs.add(new UnsignedShort(0));
        aispec.setAntennaIDs(antennaIDs);
        // specify the protocol in the inventory parameter spec
        InventoryParameterSpec inventoryParam = new InventoryParameterSpec();
        inventoryParam.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        // The default spec uses inventory parameter ID 1 and adds no antenna configurations or
        // custom parameters.
        inventoryParam.setInventoryParameterSpecID(new UnsignedShort(1));
        aispec.addToInventoryParameterSpecList(inventoryParam);
        return aispec;
    }

    /**
     * Builds one C1G2 inventory command and shares it across the configuration of every active
     * antenna. The command holds the mode index from the reader configuration, Tari 0, the session
     * and population in the singulation control, and vendor custom parameters when the brand
     * matches. Every antenna uses the hop table and channel taken from the first frequency entry.
     */
    private AISpec createAiSpec(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO, List<AntennaEntity> antennaEntityList, short tagPopulation, int tagTransitTime) {
        // specify the protocol in the inventory parameter spec
        InventoryParameterSpec inventoryParam = new InventoryParameterSpec();
        inventoryParam.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        // Reuses ROSPEC_ID as the inventory parameter spec ID, where the default spec uses 1.
        inventoryParam.setInventoryParameterSpecID(new UnsignedShort(ROSPEC_ID));
        // The brand here comes from the DTO, not from the capabilities response checked in
        // configureReader.
        final long brandNumber = workstationUhfReaderConfigurationDTO.getReaderBrandNumber();
        C1G2InventoryCommand invCmd = new C1G2InventoryCommand();
        invCmd.setTagInventoryStateAware(new Bit(false));
        C1G2RFControl rfControl = new C1G2RFControl();
        rfControl.setModeIndex(new UnsignedShort(workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getReaderMode()));
        rfControl.setTari(new UnsignedShort(0));
        invCmd.setC1G2RFControl(rfControl);
        C1G2SingulationControl c1g2SingCtrl = createC1G2SingulationControl(workstationUhfReaderConfigurationDTO, tagPopulation, tagTransitTime);
        invCmd.setC1G2SingulationControl(c1g2SingCtrl);

        // Custom parameters are appended in this order: search mode, fixed frequency list, low
        // duty cycle.
        if (brandNumber == VENDOR_IMPINJ) {
            invCmd.addToCustomList(getImpinjInventorySearchModeFromConfiguration(workstationUhfReaderConfigurationDTO));

            ImpinjFixedFrequencyList freqList = new ImpinjFixedFrequencyList();
            UnsignedShortArray array = new UnsignedShortArray();
            // When this flag is true, a frequency list is sent with either manual channels or
            // automatic selection. When false, the fixed frequency mode is Disabled with an empty
            // channel list. addROSpec inverts the flag before its retry, so both branches can run
            // for one configuration.
            final boolean regionAllowsFreqList = workstationUhfReaderConfigurationDTO.isRegionDisableFixedFreqMode();
            if (regionAllowsFreqList) {
                // Manual mode lists only active frequencies, each with 1 added to its stored
                // channel index; active indices 0 and 3 give channels 1 and 4.
                if (workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getFreqAutoSet() == ReaderConfigurationEntity.FREQ_AUTOSET_MANUAL) {
                    freqList.setFixedFrequencyMode(new ImpinjFixedFrequencyMode(ImpinjFixedFrequencyMode.Channel_List));
                    List<UhfReaderFrequencyDTO> freqs = workstationUhfReaderConfigurationDTO.getAllUhfReaderFrequencies();
                    // A missing frequency list is treated as empty, which sends Channel_List with
                    // no channels.
                    if (freqs == null) {
                        freqs = new ArrayList<>();
                    }
                    for (UhfReaderFrequencyDTO f : freqs) {
                        if (f.isActive()) {
                            array.add(new UnsignedShort(1 + f.getChannelIndex()));
                        }
                    }
                } else {
                    freqList.setFixedFrequencyMode(new ImpinjFixedFrequencyMode(ImpinjFixedFrequencyMode.Auto_Select));
                }
            } else {
                freqList.setFixedFrequencyMode(new ImpinjFixedFrequencyMode(ImpinjFixedFrequencyMode.Disabled));
            }
            // The channel list is set in every mode; outside manual mode it stays empty.
            freqList.setChannelList(array);
            invCmd.addToCustomList(freqList);

            // Low duty cycle is always added for the matching brand, but it is enabled only when
            // the start/stop control selects it.
            ImpinjLowDutyCycle cycle = createImpinjLowDutyCycle(workstationUhfReaderConfigurationDTO);
            invCmd.addToCustomList(cycle);
        }

        UnsignedShort txHopTableID;
        UnsignedShort txChannelIndex;
        List<UhfReaderFrequencyDTO> freqs = workstationUhfReaderConfigurationDTO.getAllUhfReaderFrequencies();
        // Without frequencies, hop table 0 and channel 1 are used. Otherwise the first entry is
        // used whether or not it is active: hop table 2 and channel index 5 give hop table 2 and
        // channel 6.
        if (freqs == null || freqs.isEmpty()) {
            txHopTableID = new UnsignedShort(0);
            txChannelIndex = new UnsignedShort(1);
        } else {
            txHopTableID = new UnsignedShort(freqs.get(0).getHopTableId());
            txChannelIndex = new UnsignedShort(1 + freqs.get(0).getChannelIndex());
        }

        // Keeps the antennas that belong to the DTO's reader configuration; antennaEntityList must
        // be non-null here.
        List<AntennaEntity> antennaConfigurations = antennaEntityList.stream().filter(antennaEntity -> antennaEntity.getUhfReaderConfigurationId() == workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getUhfReaderConfigurationId()).collect(Collectors.toList());

        if (antennaConfigurations == null) {
            antennaConfigurations = new ArrayList<>();
        }
        UnsignedShortArray antennaIDs = new UnsignedShortArray();

        // Inactive antennas get neither an ID nor a configuration. If none are active, the AISpec
        // ends up with an empty antenna ID list.
        for (AntennaEntity aCfg : antennaConfigurations) {
            if (!aCfg.isActive()) {
                continue;
            }
            // Power and sensitivity index values are passed from the antenna row unchanged.
            UnsignedShort txPower = new UnsignedShort(aCfg.getTxPowerIndex());
            UnsignedShort receiverSensitivity = new UnsignedShort(aCfg.getRxSensitivityIndex());
            UnsignedShort antennaId = new UnsignedShort(aCfg.getAntennaNumber());
            antennaIDs.add(antennaId);

            AntennaConfiguration antennaConfig = createAntennaConfiguration(antennaId, txChannelIndex, txHopTableID, txPower, receiverSensitivity, invCmd);
            inventoryParam.addToAntennaConfigurationList(antennaConfig);
        }
        // The AISpec is assembled only after the loop has filled both the antenna ID list and the
        // inventory spec's antenna configurations.
        AISpec aispec = new AISpec();
        aispec.setAntennaIDs(antennaIDs);

        // set the stop trigger
        AISpecStopTrigger aISpecStopTrigger = createAISpecStopTrigger();
        aispec.setAISpecStopTrigger(aISpecStopTrigger);
        aispec.addToInventoryParameterSpecList(inventoryParam);

        return aispec;
    }

    /**
     * Any search mode value other than the three known constants falls to Reader_Selected.
     */
    private ImpinjInventorySearchMode getImpinjInventorySearchModeFromConfiguration(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO) {
        ImpinjInventorySearchMode searchMode = new ImpinjInventorySearchMode();
        switch (workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getSearchMode()) {
            case ReaderConfigurationEntity.SEARCH_MODE_SINGLE_TARGET: {
                searchMode.setInventorySearchMode(new ImpinjInventorySearchType(ImpinjInventorySearchType.Single_Target));
            }
            break;
            case ReaderConfigurationEntity.SEARCH_MODE_DUAL_TARGET: {
                searchMode.setInventorySearchMode(new ImpinjInventorySearchType(ImpinjInventorySearchType.Dual_Target));
            }
            break;
            case ReaderConfigurationEntity.SEARCH_MODE_SINGLE_TARGET_WITH_SUPPRESSION: {
                searchMode.setInventorySearchMode(new ImpinjInventorySearchType(ImpinjInventorySearchType.Single_Target_With_Suppression));
            }
            break;

            default: {
                searchMode.setInventorySearchMode(new ImpinjInventorySearchType(ImpinjInventorySearchType.Reader_Selected));
            }
        }
        return searchMode;
    }

    /**
     * A Null AISpec stop trigger with duration 0 lets the AISpec run until the ROSpec itself is
     * stopped.
     */
    private AISpecStopTrigger createAISpecStopTrigger() {
        AISpecStopTrigger aISpecStopTrigger = new AISpecStopTrigger();
        aISpecStopTrigger.setAISpecStopTriggerType(new AISpecStopTriggerType(AISpecStopTriggerType.Null));
        aISpecStopTrigger.setDurationTrigger(new UnsignedInteger(0));
        return aISpecStopTrigger;
    }

    /**
     * configure the impinj low duty cycle, enabled only when the reader is controlled by it
     */
    private ImpinjLowDutyCycle createImpinjLowDutyCycle(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO) {
        ImpinjLowDutyCycle cycle = new ImpinjLowDutyCycle();
        ReaderConfigurationEntity readerConfigurationEntity = workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity();
        // With start/stop control 1, the configured empty-field timeout and ping interval are cast
        // to int and sent. With 0 or 2, the mode is Disabled and both values are sent as 0.
        boolean isControlledByLowDutyCycle = readerConfigurationEntity.getReaderStartStopControl() == CONTROLLED_BY_LOW_DUTY_CYCLE;
        cycle.setLowDutyCycleMode(new ImpinjLowDutyCycleMode(isControlledByLowDutyCycle ? ImpinjLowDutyCycleMode.Enabled : ImpinjLowDutyCycleMode.Disabled));
        cycle.setEmptyFieldTimeout(new UnsignedShort(isControlledByLowDutyCycle ? (int) readerConfigurationEntity.getLdcEmptyFieldTimeout() : NO_LDC_EMPTY_FIELD_TIMEOUT));
        cycle.setFieldPingInterval(new UnsignedShort(isControlledByLowDutyCycle ? (int) readerConfigurationEntity.getLdcFieldPingInterval() : NO_LDC_FIELD_PING_INTERVAL));
        return cycle;
    }

    /**
     * create the GEN 2 singulation control
     */
    private C1G2SingulationControl createC1G2SingulationControl(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO, short tagPopulation, int tagTransitTime) {
        C1G2SingulationControl c1g2SingCtrl = new C1G2SingulationControl();
        TwoBitField session = createTwoBitFieldSession(workstationUhfReaderConfigurationDTO);
        c1g2SingCtrl.setSession(session);
        // The population and transit time come from the fields, which start at 32 and 0.
        c1g2SingCtrl.setTagPopulation(new UnsignedShort(tagPopulation));
        c1g2SingCtrl.setTagTransitTime(new UnsignedInteger(tagTransitTime));
        return c1g2SingCtrl;
    }

    /**
     * Sets the session as two bits: SESSION_1 clears bit 0 and sets bit 1, SESSION_2 sets bit 0
     * and clears bit 1, SESSION_3 sets both. Any other number clears both.
     */
    private TwoBitField createTwoBitFieldSession(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO) {
        TwoBitField session = new TwoBitField();
        switch (workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getSessionNumber()) {
            case ReaderConfigurationEntity.SESSION_1: {
                session.clear(0);
                session.set(1);
            }
            break;
            case ReaderConfigurationEntity.SESSION_2: {
                session.set(0);
                session.clear(1);
            }
            break;
            case ReaderConfigurationEntity.SESSION_3: {
                session.set(0);
                session.set(1);
            }
            break;
            default: {
                session.clear(0);
                session.clear(1);
            }

        }
        return session;
    }

    /**
     * set the gpi port configuration
     *
     * @throws Exception
     */
    private void enableGPI(long brandNumber) throws Exception {
        // Sends one SET_READER_CONFIG that enables GPI ports 1 to 4 with state Low. Brand -1 from
        // configureReader leaves out the debounce entries, while the matching brand adds a 20 ms
        // debounce on ports 1 and 2 only.
        SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
        List<GPIPortCurrentState> list = new ArrayList<>();
        GPIPortCurrentState[] gpiState = new GPIPortCurrentState[4];
        for (int i = 0; i < 4; i++) {
            gpiState[i] = new GPIPortCurrentState();
            gpiState[i].setGPIPortNum(new UnsignedShort(i + 1));
            gpiState[i].setConfig(new Bit(true));
            gpiState[i].setState(new GPIPortState(GPIPortState.Low));
            list.add(gpiState[i]);
        }
        readerConfig.setResetToFactoryDefault(new Bit(false));
        readerConfig.setGPIPortCurrentStateList(list);
        if (brandNumber == VENDOR_IMPINJ) {

            ImpinjGPIDebounceConfiguration debounceConfiguration = new ImpinjGPIDebounceConfiguration();
            debounceConfiguration.setGPIPortNum(new UnsignedShort(1));
            debounceConfiguration.setGPIDebounceTimerMSec(new UnsignedInteger(20));
            readerConfig.addToCustomList(debounceConfiguration);

            debounceConfiguration = new ImpinjGPIDebounceConfiguration();
            debounceConfiguration.setGPIPortNum(new UnsignedShort(2));
            debounceConfiguration.setGPIDebounceTimerMSec(new UnsignedInteger(20));
            readerConfig.addToCustomList(debounceConfiguration);
        }

        // Uses a fixed 2000 ms timeout instead of timeoutMilliSeconds; a null reply skips logging.
        SET_READER_CONFIG_RESPONSE response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, 2000);
        if (response == null) return;

        logResponse(response.getLLRPStatus(), "enabled GPIs.");
    }

    /**
     * Enables link monitoring with a down threshold of MISSED_KEEPALIVE_THRESHOLD for any brand.
     * The reply is neither checked nor logged, and a timeout propagates to configureReader.
     */
    private void enableLinkMonitorConfiguration() throws TimeoutException {
        // set impinj linkmonitor extension
        SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
        readerConfig.setResetToFactoryDefault(new Bit(false));
        ImpinjLinkMonitorConfiguration impinjLinkMonitorConfiguration = new ImpinjLinkMonitorConfiguration();
        impinjLinkMonitorConfiguration.setLinkMonitorMode(new ImpinjLinkMonitorMode(ImpinjLinkMonitorMode.Enabled));
        impinjLinkMonitorConfiguration.setLinkDownThreshold(new UnsignedShort(MISSED_KEEPALIVE_THRESHOLD));
        readerConfig.addToCustomList(impinjLinkMonitorConfiguration);
        reader.transact(readerConfig, timeoutMilliSeconds);
    }

    /**
     * Resets the reader to factory defaults. configureReader calls it after deleting specs and
     * before every other setting, since a reset afterwards would undo those settings. Failures,
     * timeouts included, are logged and swallowed.
     */
    private void restoreFactoryDefaultConfiguration() throws Exception {
        SET_READER_CONFIG_RESPONSE response = null;
        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();

            readerConfig.setResetToFactoryDefault(new Bit(true));
            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;

            logResponse(response.getLLRPStatus(), "Restore configuration to factory defaults.");
        } catch (Exception e) {
            logger.debug(ABSLLRP + "Error Restore configuration to factory defaults." + "\n" + e.getMessage());
        }
    }


    /**
     * Turns on GPI event notifications and sets the hold-events-and-reports-upon-reconnect flag.
     * Under LLRP, events held this way are released by ENABLE_EVENTS_AND_REPORTS (see
     * sendEnableEventsAndReportsMessage). Errors are logged, not thrown.
     */
    private void enableGPIEvents() {
        SET_READER_CONFIG_RESPONSE response = null;
        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();

            readerConfig.setResetToFactoryDefault(new Bit(false));

            EventsAndReports eAndR = new EventsAndReports();
            eAndR.setHoldEventsAndReportsUponReconnect(new Bit(true));
            readerConfig.setEventsAndReports(eAndR);

            ReaderEventNotificationSpec rrrs = new ReaderEventNotificationSpec();
            EventNotificationState gpiEventNotificationState = new EventNotificationState();
            gpiEventNotificationState.setEventType(new NotificationEventType(NotificationEventType.GPI_Event));
            gpiEventNotificationState.setNotificationState(new Bit(true));
            rrrs.addToEventNotificationStateList(gpiEventNotificationState);
            readerConfig.setReaderEventNotificationSpec(rrrs);

            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;

            logResponse(response.getLLRPStatus(), "Restore configuration to factory defaults.");

        } catch (Exception e) {
            logger.debug(ABSLLRP + "Error Restore configuration to factory defaults." + "\n" + e.getMessage());
        }
    }

    /**
     * Requests a periodic KEEPALIVE every 3000 ms; handleKeepAliveMsg answers each one and
     * refreshes keepAliveTime. Errors are logged, not thrown.
     */
    private void enableKeepAliveSpec() {
        SET_READER_CONFIG_RESPONSE response = null;
        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();

            readerConfig.setResetToFactoryDefault(new Bit(false));

            KeepaliveSpec keepaliveSpec = new KeepaliveSpec();
            KeepaliveTriggerType keepaliveTriggerType = new KeepaliveTriggerType();
            keepaliveTriggerType.set(KeepaliveTriggerType.Periodic);
            keepaliveSpec.setKeepaliveTriggerType(keepaliveTriggerType);
            keepaliveSpec.setPeriodicTriggerValue(new UnsignedInteger(KEEPALIVE_PERIODIC_TRIGGER_VALUE));
            readerConfig.setKeepaliveSpec(keepaliveSpec);

            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;

            logResponse(response.getLLRPStatus(), "enabled keep alive specs.");

        } catch (Exception e) {
            logger.debug(ABSLLRP + "Error enabling keep alive specs." + "\n" + e.getMessage());
        }
    }

    /**
     * query the reader configuration; disconnects on timeout
     *
     * @throws TimeoutException
     */
    public GET_READER_CONFIG_RESPONSE discoverReaderConfig() throws TimeoutException {
        GET_READER_CONFIG_RESPONSE response = null;
        try {
            GET_READER_CONFIG readerConfig = new GET_READER_CONFIG();
            readerConfig.setRequestedData(new GetReaderConfigRequestedData(
                    GetReaderConfigRequestedData.All));
            // With RequestedData All, the value 0 for antenna, GPI and GPO asks for data on every
            // antenna and port.
            readerConfig.setAntennaID(new UnsignedShort(0));
            readerConfig.setGPIPortNum(new UnsignedShort(0));
            readerConfig.setGPOPortNum(new UnsignedShort(0));
            response = (GET_READER_CONFIG_RESPONSE) reader.transact(readerConfig,
                    timeoutMilliSeconds);
            if (response != null) {
                logResponse(response.getLLRPStatus(), "Discovered Reader Configuration.");
            }

        } catch (TimeoutException e) {
            disconnect();
            throw e;
        }
        return response;
    }

    /**
     * query reader capabilities
     *
     * @throws TimeoutException
     */
    public GET_READER_CAPABILITIES_RESPONSE discoverReaderCapabilities()
            throws TimeoutException {
        GET_READER_CAPABILITIES_RESPONSE response = null;

        // Unlike discoverReaderConfig, a timeout here propagates without disconnecting;
        // configureReader uses the reply to detect the brand.
        GET_READER_CAPABILITIES readCap = new GET_READER_CAPABILITIES();
        GetReaderCapabilitiesRequestedData capData = new GetReaderCapabilitiesRequestedData(GetReaderCapabilitiesRequestedData.All);
        readCap.setRequestedData(capData);

        response = (GET_READER_CAPABILITIES_RESPONSE) reader.transact(readCap,
                timeoutMilliSeconds);
        if (response != null){
            logResponse(response.getLLRPStatus(), "Discovered Reader Capabilities.");
        }

        return response;
    }

    /**
     * add a ROSpec to the reader; on failure retry once with the fixed frequency mode flag toggled
     *
     * @throws Exception
     */
    private ROSpec addROSpec() throws Exception {
        // The first attempt uses the DTO as it is. If that attempt throws and a DTO is present,
        // the fixed-frequency flag is inverted and a second attempt is made, and any exception
        // from it reaches the caller. The inverted flag stays on the DTO for later builds.
        try {
            return addROSpecFailover();
        } catch (Exception e) {
            // The default ROSpec has no frequency flag to toggle, so without a DTO the failure is
            // rethrown at once.
            if (workstationUhfReaderConfigurationDTO == null) throw e;
            workstationUhfReaderConfigurationDTO.setRegionDisableFixedFreqMode(!workstationUhfReaderConfigurationDTO.isRegionDisableFixedFreqMode());
            return addROSpecFailover();
        }
    }

    /**
     * Builds a fresh ROSpec on each call, so a retry picks up the toggled flag. Sends ADD_ROSPEC
     * and throws unless the status code is M_Success. setReaderConfig later reads the returned
     * spec.
     */
    private ROSpec addROSpecFailover() throws Exception {
        ROSpec roSpec = null;
        if (workstationUhfReaderConfigurationDTO != null) {
            roSpec = buildROSpec(workstationUhfReaderConfigurationDTO, antennaEntityList, tagPopulation, tagDuration);
        } else {
            roSpec = buildROSpec();
        }

        ADD_ROSPEC roSpecMsg = new ADD_ROSPEC();
        roSpecMsg.setROSpec(roSpec);
        ADD_ROSPEC_RESPONSE response = (ADD_ROSPEC_RESPONSE) reader.transact(roSpecMsg, timeoutMilliSeconds);
        LLRPStatus status = response.getLLRPStatus();
        logResponse(status, "added ROSpec.");
        if (!new StatusCode(StatusCode.M_Success).equals(status.getStatusCode()))
            throw new Exception("Error adding Reader Operation Specification! " + status.getErrorDescription().toString());
        return roSpec;
    }

    /**
     * enable the ROSpec
     *
     * @throws TimeoutException
     */
    public void enableROSpec() throws TimeoutException {
        // Under LLRP this moves the ROSpec from Disabled to Inactive, which START_ROSPEC requires;
        // the reply is not checked.
        ENABLE_ROSPEC enable = new ENABLE_ROSPEC();
        enable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(enable, timeoutMilliSeconds);

    }

    /**
     * start the ROSpec
     *
     * @throws TimeoutException
     */
    public void startROSpec() throws TimeoutException {
        START_ROSPEC start = new START_ROSPEC();
        start.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        // Clears the seen EPCs before starting, so each run reports every tag to the listeners
        // once again.
        clearBarcodeSet();
        reader.transact(start, timeoutMilliSeconds);

    }

    /**
     * disable and stop ROSpec
     *
     * @throws Exception
     */
    public void disableAndStopROSpec() throws Exception {
        // Stops before disabling. If stopROSpec throws, disableROSpec is skipped and the spec
        // stays enabled.
        stopROSpec();
        disableROSpec();
    }

    /**
     * disable the ROSpec
     *
     * @throws TimeoutException
     */
    private void disableROSpec() throws TimeoutException {
        DISABLE_ROSPEC disable = new DISABLE_ROSPEC();
        disable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(disable, timeoutMilliSeconds);
    }

    /**
     * stop the ROSpec
     *
     * @throws TimeoutException
     */
    public void stopROSpec() throws TimeoutException {
        STOP_ROSPEC stop = new STOP_ROSPEC();
        stop.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(stop, timeoutMilliSeconds);
    }

    /**
     * close the reader connection
     *
     * @throws TimeoutException
     */
    public void closeReaderConnection() throws TimeoutException {
        // Asks the reader to close the session; the connector's own disconnect is not called here.
        CLOSE_CONNECTION closeConnection = new CLOSE_CONNECTION();
        reader.transact(closeConnection, timeoutMilliSeconds);
    }

    /**
     * set the gpo for specific ports
     */
    public void setGPOState(List<Integer> portNum, boolean state) {
        // Does nothing when the lights property is "N"; any other value, null included, lets the
        // write go ahead.
        if ("N".equals(property.lightsEnabled)) return;

        SET_READER_CONFIG_RESPONSE response = null;
        try {

            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
            readerConfig.setResetToFactoryDefault(new Bit(false));
            List<GPOWriteData> writeDataListUP = new ArrayList<>(4);
            // Writes all four ports on every call. A port is set true only if it is listed and
            // state is true: [2] with true sets port 2 and clears 1, 3 and 4, while any list with
            // false clears all four.
            for (int i = 1; i <= 4; i++) {
                GPOWriteData writeDataUP = new GPOWriteData();
                writeDataUP.setGPOPortNumber(new UnsignedShort(i));
                writeDataUP.setGPOData(new Bit(portNum.contains(i) && state));
                writeDataListUP.add(writeDataUP);
            }
            readerConfig.setGPOWriteDataList(writeDataListUP);

            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;

            logResponse(response.getLLRPStatus(), " set GPO port = " + portNum + ", state = " + state + ".");
        } catch (Exception e) {
            // Errors, timeouts included, are logged with the host and port and are not rethrown.
            logger.debug(ABSLLRP + "Reader " + reader.getHost() + ":" + reader.getPort() + " -> error setting GPO port " + portNum + ", state = " + state + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    /**
     * delete all ROSpecs
     *
     * @throws TimeoutException
     */
    synchronized private void deleteROSpecs() throws TimeoutException {
        // In LLRP, ID 0 addresses all ROSpecs, so specs left by earlier sessions are removed too;
        // the seen-barcode set is cleared along with them.
        DELETE_ROSPEC del = new DELETE_ROSPEC();
        del.setROSpecID(new UnsignedInteger(0));
        clearBarcodeSet();
        reader.transact(del, timeoutMilliSeconds);
    }

    /**
     * delete all accessSpecs
     *
     * @throws TimeoutException
     */
    synchronized private void deleteAccessSpecs() throws TimeoutException {
        DELETE_ACCESSSPEC del = new DELETE_ACCESSSPEC();
        // ID 0 addresses every AccessSpec in the same way.
        del.setAccessSpecID(new UnsignedInteger(0));
        clearBarcodeSet();
        reader.transact(del, timeoutMilliSeconds);
    }

    /**
     * Drops any earlier connection, then creates a connector with this instance as its endpoint.
     * keepAliveTime is set to now, so isReaderConnected reports true for up to 9000 ms before the
     * first keepalive. If reader.connect throws, keepAliveTime keeps its old value.
     */
    private void connect(String hostname, int port) throws LLRPConnectionAttemptFailedException {
        disconnect();
        reader = new ABSLLRPConnector(this, hostname, port, timeoutMilliSeconds);
        reader.connect(timeoutMilliSeconds);
        keepAliveTime = LocalDateTime.now();
    }

    /**
     * Does nothing when no connector has been created yet.
     */
    private void disconnect() {
        if (reader != null)
            reader.disconnect();
    }

    public void clearListenersList() {
        clearGPIOListenersList();
        clearBarcodesListenersList();
    }

    private void clearGPIOListenersList() {
        if (gpiChangeListeners != null) {
            gpiChangeListeners.clear();
            gpiChangeListeners = null;
        }
    }

    private void clearBarcodesListenersList() {
        if (barcodeListeners != null) {
            barcodeListeners.clear();
            barcodeListeners = null;
        }
    }

    /**
     * try open connection to reader
     *
     * @throws Exception
     */
    public void reconnectReader() throws Exception {
        // Only opens the connection to the DTO's address and port; configuration is not sent
        // again.
        connect(workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getIpAddress(), workstationUhfReaderConfigurationDTO.getReaderConfigurationEntity().getPortNumber());
    }

    /**
     * configure and run the reader
     *
     * @throws Exception
     */
    public void run(String hostname, int port) throws Exception {
        if (reader != null && reader.isConnected()) {
            disconnect();
        }
        connect(hostname, port);
        configureReader();
    }

    /**
     * Stale specs are deleted and defaults restored before any setting is sent. Capabilities then
     * decide the vendor extensions and GPI debounce. The ROSpec is added, enabled and started, and
     * only then are the antenna configurations pushed. An exception from addROSpec or
     * enableAndStartROSpec ends the sequence before the antenna settings go out.
     */
    public void configureReader() throws Exception {
        deleteROSpecs();
        deleteAccessSpecs();
        restoreFactoryDefaultConfiguration();
        enableGPIEvents();
        enableKeepAliveSpec();
        GET_READER_CAPABILITIES_RESPONSE responseCapab = discoverReaderCapabilities();
        // brand stays -1 for any other manufacturer number, which makes enableGPI leave out the
        // debounce settings.
        long brand = -1;
        long uhfReaderBrandNumber = extractUhfReaderBrandNumber(responseCapab);
        if (uhfReaderBrandNumber == VENDOR_IMPINJ) {
            brand = uhfReaderBrandNumber;
            // The extension reply is not checked, but a timeout here aborts configureReader.
            enableImpinjExt();
        }
        enableGPI(brand);
        enableLinkMonitorConfiguration();

        ROSpec roSpec = addROSpec();
        enableAndStartROSpec();

        setReaderConfig(roSpec);
    }

    private void setReaderConfig(ROSpec roSpec) {
        // Casts every spec parameter to AISpec, which holds for specs from buildROSpec because it
        // adds only AISpecs. One SET_READER_CONFIG is sent per inventory parameter spec.
        roSpec.getSpecParameterList().stream().forEach((specParameter) -> ((AISpec) specParameter).getInventoryParameterSpecList().stream().forEach(this::configReader));
    }

    /**
     * Sends only the antenna configurations, with no factory reset. A timeout is logged and
     * ignored, so configureReader still completes.
     */
    private void configReader(InventoryParameterSpec inventoryParameterSpec) {
        SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
        readerConfig.setResetToFactoryDefault(new Bit(false));
        readerConfig.setAntennaConfigurationList(inventoryParameterSpec.getAntennaConfigurationList());

        try {
            reader.transact(readerConfig, timeoutMilliSeconds);
        } catch (TimeoutException e) {
            logger.debug("transact() operation with reader timed out while configReader()!");
        }
    }

    /**
     * enable and start the ROSpec
     *
     * @throws TimeoutException
     */
    public void enableAndStartROSpec() throws TimeoutException {
        enableROSpec();
        startROSpec();
    }

    /**
     * Deletes specs only while connected, so after a lost link it goes straight to disconnect. A
     * timeout during the deletes propagates and skips the disconnect.
     */
    public void stop() throws TimeoutException {
        if (reader != null && reader.isConnected()) {
            deleteROSpecs();
            deleteAccessSpecs();
        }
        disconnect();
    }

    /**
     * Returns -1 when the reply, its general device capabilities or the manufacturer field is
     * missing; otherwise returns the manufacturer number as an int.
     */
    private long extractUhfReaderBrandNumber(GET_READER_CAPABILITIES_RESPONSE responseCapab) {
        int brandNumber = -1;
        if (responseCapab != null && responseCapab.getGeneralDeviceCapabilities() != null
                && responseCapab.getGeneralDeviceCapabilities().getDeviceManufacturerName() != null) {
            brandNumber = responseCapab.getGeneralDeviceCapabilities().getDeviceManufacturerName().intValue();
        }
        return brandNumber;
    }

    @Override
    public void errorOccured(String errorMessage) {
        // Only logs; it reads the host and port from the connector, so it expects reader to be
        // set.
        logger.debug("Reader " + reader.getHost() + ":" + reader.getPort() + " -> " + ABSLLRP + " error occured. Error message: " + errorMessage);
    }

    @Override
    public void messageReceived(LLRPMessage message) {

        // KEEPALIVE is matched by class, the other two message types by type number; the checks
        // are independent ifs, not an else chain.
        if (message instanceof KEEPALIVE) {
            handleKeepAliveMsg(message.getMessageID());
        }

        if (message.getTypeNum() == READER_EVENT_NOTIFICATION.TYPENUM) {
            receiveReaderEventNotification(message);
        }

        if (message.getTypeNum() == RO_ACCESS_REPORT.TYPENUM) {
            receiveBarcodeEvent(message);
        }
    }

    /**
     * Refreshes keepAliveTime first, then sends a KEEPALIVE_ACK with the same message ID without
     * waiting for a reply.
     */
    private void handleKeepAliveMsg(UnsignedInteger messageID) {
        keepAliveTime = LocalDateTime.now();
        KEEPALIVE_ACK keepAliveAck = new KEEPALIVE_ACK();
        keepAliveAck.setMessageID(messageID);
        reader.send(keepAliveAck);
    }

    public boolean isReaderConnected() {
        // Returns false before any connect. Otherwise it returns true while fewer than 9000 ms
        // have passed since the last keepalive or connect: 8999 ms gives true, 9000 ms gives
        // false.
        if (keepAliveTime == null) return false;
        return ChronoUnit.MILLIS.between(keepAliveTime, LocalDateTime.now()) < MISSED_KEEPALIVE_THRESHOLD * KEEPALIVE_PERIODIC_TRIGGER_VALUE;
    }

    private void receiveBarcodeEvent(LLRPMessage message) {
        RO_ACCESS_REPORT report = (RO_ACCESS_REPORT) message;
        List<TagReportData> tags = report.getTagReportDataList();
        // Skips tag entries that are null or have no EPC parameter, and upper-cases each EPC
        // before the duplicate check.
        for (TagReportData tag : tags) {
            if (tag != null && tag.getEPCParameter() != null) {
                LLRPParameter epcp = (LLRPParameter) tag.getEPCParameter();
                String epcString = getEPCString(epcp);
                String barcodeStr = epcString.toUpperCase();
                receiveBarcode(barcodeStr);
            }
        }
    }

    private void receiveReaderEventNotification(LLRPMessage message) {
        // Only GPI events become change events; other notification data is ignored. The port
        // number and the event's boolean state are copied into a new ABSGPIChangeEvent.
        if (((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent() != null) {
            ABSGPIChangeEvent event = new ABSGPIChangeEvent();
            event.setPort(((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent().getGPIPortNumber().intValue());
            event.setState(((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent().getGPIEvent().toBoolean());
            notifyGpiListeners(event);
        }
    }

    /**
     * Returns an empty string for an EPC parameter of any other type.
     */
    private String getEPCString(LLRPParameter epcp) {
        String epcString = "";
        if (epcp.getName().equals(EPC_96_NAME)) {
            EPC_96 epc96 = (EPC_96) epcp;
            epcString = epc96.getEPC().toString();
            // Padding applies only to EPC_96; EPCData strings are returned at whatever length they
            // have.
            if (epcString.length() < EPC_96_MAX_LENGTH) {
                epcString = Utils.leftPad(epcString, EPC_96_MAX_LENGTH, CHAR_FILL, false);
            }
        } else if (epcp.getName().equals(EPC_DATA_NAME)) {
            EPCData epcData = (EPCData) epcp;
            epcString = epcData.getEPC().toString();
        }
        return epcString;
    }

    private void receiveBarcode(String barcodeStr) {
        receiveBarcodeTime = LocalDateTime.now();
        // add on the synchronized set is atomic, so each EPC reaches the listeners only once until
        // the set is cleared.
        if (barcodeSet.add(barcodeStr)) {
            notifyBarcodeListeners(barcodeStr);
        }
    }

    private void notifyBarcodeListeners(String barcodeStr) {
        // Listeners run in registration order inside the synchronized list's forEach, which holds
        // the list's lock. A listener that throws stops the remaining ones, and the exception
        // reaches messageReceived.
        barcodeListeners.forEach(bl -> bl.barcodeReceived(barcodeStr));
    }

    private void notifyGpiListeners(ABSGPIChangeEvent event) {
        // GPI listeners are called the same way as barcode listeners, under the list's lock and in
        // registration order.
        gpiChangeListeners.forEach(gl -> gl.stateGPIChanged(event));
    }

    public int getTimeoutMilliSeconds() {
        return timeoutMilliSeconds;
    }

    public void setTimeoutMilliSeconds(int timeoutMilliSeconds) {
        this.timeoutMilliSeconds = timeoutMilliSeconds;
    }

    public WorkstationUhfReaderConfigurationDTO getWorkstationUhfReaderConfigurationDTO() {
        return workstationUhfReaderConfigurationDTO;
    }

    /**
     * Must be set before run, configureReader or reconnectReader; addROSpec may later invert its
     * fixed-frequency flag.
     */
    public void setWorkstationUHFReader(WorkstationUhfReaderConfigurationDTO workstationUhfReaderConfigurationDTO) {
        this.workstationUhfReaderConfigurationDTO = workstationUhfReaderConfigurationDTO;
    }

    public List<AntennaEntity> getAntennaEntityList() {
        return antennaEntityList;
    }

    /**
     * The list is kept by reference and filtered again at each ROSpec build, so later changes to
     * it affect the next configureReader.
     */
    public void setAntennaEntityList(List<AntennaEntity> antennaEntityList) {
        this.antennaEntityList = antennaEntityList;
    }

    /**
     * add a listener to be notified on GPI changes
     *
     * @param gpiListener the new listener
     */
    public void addABSGpiListener(ABSGPIChangeListener gpiListener) {
        gpiChangeListeners.add(gpiListener);
    }

    /**
     * remove a previously added listener
     *
     * @param gpiListener the listener to remove
     */
    public void removeABSGpiListener(ABSGPIChangeListener gpiListener) {
        gpiChangeListeners.remove(gpiListener);
    }

    public void addBarcodeListener(ABSBarcodeListener barcodeListener) {
        // Listeners added here receive only EPCs not yet in barcodeSet.
        barcodeListeners.add(barcodeListener);
    }

    public void removeBarcodeListener(ABSBarcodeListener barcodeListener) {
        barcodeListeners.remove(barcodeListener);
    }

    /**
     * Logs success when the code equals M_Success, otherwise appends the error description. Both
     * status and the connector must be non-null.
     */
    private void logResponse(LLRPStatus status, String message) {
        StatusCode statusCode = status.getStatusCode();
        if (new StatusCode(StatusCode.M_Success).equals(statusCode)) {
            logger.debug("Reader " + reader.getHost() + ":" + reader.getPort() + " -> " + ABSLLRP + "Successfully " + message);
        } else {
            logger.debug("Reader " + reader.getHost() + ":" + reader.getPort() + " -> " + ABSLLRP + "Error " + message + " " + status.getErrorDescription().toString());
        }
    }

    public void sendEnableEventsAndReportsMessage(){
        ENABLE_EVENTS_AND_REPORTS enableEventsAndReportsMsg = new ENABLE_EVENTS_AND_REPORTS();
        // ROSPEC_ID is reused as the message ID. The message is sent without waiting for a reply;
        // under LLRP it releases events and reports held because of the flag set in
        // enableGPIEvents.
        enableEventsAndReportsMsg.setMessageID(new UnsignedInteger(ROSPEC_ID));
        reader.send(enableEventsAndReportsMsg);
    }

    public LocalDateTime getKeepAliveTime() {
        return keepAliveTime;
    }

    public LocalDateTime getReceiveBarcodeTime() {
        return receiveBarcodeTime;
    }
}
