package z9.osdp.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import z9.osdp.data.reply.DeviceCapabilitiesReport;
import z9.osdp.data.reply.DeviceCapabilitiesReport.Capability;

/**
 * The kind of device the simulator presents, chosen by name with --devMod.
 */
public final class OSDPSimDeviceProfile
{
    private static final List<OSDPSimDeviceProfile> PROFILES = List.of(
            // A card reader with keypad, LED, buzzer and text display, and a door contact and REX
            // input and a strike output.
            new OSDPSimDeviceProfile("keypad-reader", 2, 1, true, true),
            // A card reader with LED and buzzer only.
            new OSDPSimDeviceProfile("reader", 0, 0, true, false),
            // Inputs and outputs without a reader.
            new OSDPSimDeviceProfile("io-module", 8, 8, false, false));

    private final String name;
    private final int inputCount;
    private final int outputCount;
    private final boolean credentialReader;
    private final boolean textDisplay;

    private OSDPSimDeviceProfile(String name, int inputCount, int outputCount, boolean credentialReader, boolean textDisplay)
    {
        this.name = name;
        this.inputCount = inputCount;
        this.outputCount = outputCount;
        this.credentialReader = credentialReader;
        this.textDisplay = textDisplay;
    }

    public static OSDPSimDeviceProfile defaultReader()
    {
        return PROFILES.get(0);
    }

    /**
     * @param name a model name, or null for the default reader
     * @throws IllegalArgumentException for an unknown name; the message lists the known ones
     */
    public static OSDPSimDeviceProfile forName(String name)
    {
        if (name == null)
        {
            return defaultReader();
        }
        for (OSDPSimDeviceProfile p : PROFILES)
        {
            if (p.name.equalsIgnoreCase(name))
            {
                return p;
            }
        }
        throw new IllegalArgumentException("Unknown device model '" + name + "'; known models: "
                + PROFILES.stream().map(OSDPSimDeviceProfile::getName).collect(Collectors.joining(", ")));
    }

    public String getName()
    {
        return name;
    }

    public int getInputCount()
    {
        return inputCount;
    }

    public int getOutputCount()
    {
        return outputCount;
    }

    public boolean hasCredentialReader()
    {
        return credentialReader;
    }

    /**
     * The osdp_PDCAP this device reports.
     */
    public DeviceCapabilitiesReport buildCapabilitiesReport()
    {
        List<Capability> caps = new ArrayList<>();
        if (inputCount > 0)
        {
            // Compliance 1: unsupervised inputs.
            caps.add(new Capability(DeviceCapabilitiesReport.CONTACT_STATUS_MONITORING, 1, inputCount));
        }
        if (outputCount > 0)
        {
            // Compliance 1: outputs switched on and off.
            caps.add(new Capability(DeviceCapabilitiesReport.OUTPUT_CONTROL, 1, outputCount));
        }
        if (credentialReader)
        {
            // Card data as a bit array; one timed multi-color LED; a timed buzzer.
            caps.add(new Capability(DeviceCapabilitiesReport.CARD_DATA_FORMAT, 1, 0));
            caps.add(new Capability(DeviceCapabilitiesReport.READER_LED_CONTROL, 4, 1));
            caps.add(new Capability(DeviceCapabilitiesReport.READER_AUDIBLE_OUTPUT, 2, 1));
            if (textDisplay)
            {
                // Compliance 1: one row of 16 characters.
                caps.add(new Capability(DeviceCapabilitiesReport.READER_TEXT_OUTPUT, 1, 1));
            }
            caps.add(new Capability(DeviceCapabilitiesReport.READERS, 0, 1));
        }
        // CRC-16, and AES-128 with the default key.
        caps.add(new Capability(DeviceCapabilitiesReport.CHECK_CHARACTER_SUPPORT, 1, 0));
        caps.add(new Capability(DeviceCapabilitiesReport.COMMUNICATION_SECURITY, 1, 1));
        return new DeviceCapabilitiesReport(caps);
    }
}
