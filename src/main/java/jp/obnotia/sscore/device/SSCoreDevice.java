/*
 * Snapshot of one device's network, locale, screen, hardware, OS and carrier details, held in
 * final public fields that a 21-argument constructor sets. SSCoreDeviceProvider fills it in.
 * toString puts each field on its own line. The nested Orientation turns an Android orientation
 * constant into an optional label.
 */
package jp.obnotia.sscore.device;

import jp.obnotia.sscore.type.Optional;

public final class SSCoreDevice {
    /**
     * SSCoreDeviceProvider sets "wifi", "carrier" or the empty string here.
     */
    public final String networkType;

    public final String language;

    public final String locale;

    public final String timeZone;

    /**
     * SSCoreDeviceProvider divides the pixel size by density and rounds it to the nearest whole
     * dp.
     */
    public final int screenWidthInDp;

    public final int screenHeightInDp;

    public final int screenWidthInPixels;

    public final int screenHeightInPixels;

    /**
     * Pixels per dp; dividing a pixel size by this gives the dp fields.
     */
    public final float density;

    /**
     * Empty when the orientation constant is neither portrait nor landscape.
     */
    public final Optional<Orientation> orientation;

    public final String modelName;

    public final String manufacturer;

    public final String brand;

    public final String os;

    public final String osVersion;

    public final int apiLevel;

    /**
     * From SSCoreDeviceProvider: the SIM operator code with a dash after its third character, or
     * the empty string when there is no code.
     */
    public final String carrierNumber;

    public final String carrierName;

    public final String isoCountryCode;

    /**
     * The ABI the provider picked: the first supported ABI, or else the legacy CPU ABI.
     */
    public final String architecture;

    /**
     * 64 when the chosen ABI is among the 64-bit ABIs, otherwise 32.
     */
    public final int bitness;

    public SSCoreDevice(String networkType, String language, String locale, String timeZone, int screenWidthInDp, int screenHeightInDp, int screenWidthInPixels, int screenHeightInPixels, float density, Optional<Orientation> orientation, String modelName, String manufacturer, String brand, String os, String osVersion, int apiLevel, String carrierNumber, String carrierName, String isoCountryCode, String architecture, int bitness) {
        this.networkType = networkType;
        this.language = language;
        this.locale = locale;
        this.timeZone = timeZone;
        this.screenWidthInDp = screenWidthInDp;
        this.screenHeightInDp = screenHeightInDp;
        this.screenWidthInPixels = screenWidthInPixels;
        this.screenHeightInPixels = screenHeightInPixels;
        this.density = density;
        this.orientation = orientation;
        this.modelName = modelName;
        this.manufacturer = manufacturer;
        this.brand = brand;
        this.os = os;
        this.osVersion = osVersion;
        this.apiLevel = apiLevel;
        this.carrierNumber = carrierNumber;
        this.carrierName = carrierName;
        this.isoCountryCode = isoCountryCode;
        this.architecture = architecture;
        this.bitness = bitness;
    }

    @Override
    public final String toString() {
        // append(Object) prints orientation through its Optional wrapper's toString, not through
        // Orientation.toString directly.
        StringBuilder builder = new StringBuilder("SSCoreDevice {\nnetworkType: ").append(this.networkType)
                .append(",\nlanguage: ").append(this.language).append(",\nlocale: ").append(this.locale).append(",\ntimeZone: ")
                .append(this.timeZone).append(",\nscreenWidthInDp: ").append(this.screenWidthInDp).append(",\nscreenHeightInDp: ")
                .append(this.screenHeightInDp).append(",\nscreenWidthInPixels: ").append(this.screenWidthInPixels)
                .append(",\nscreenHeightInPixels: ").append(this.screenHeightInPixels).append(",\ndensity: ").append(this.density)
                .append(",\norientation: ").append(this.orientation).append(",\nmodelName: ").append(this.modelName)
                .append(",\nmanufacturer: ").append(this.manufacturer).append(",\nbrand: ").append(this.brand).append(",\nos: ")
                .append(this.os).append(",\nosVersion: ").append(this.osVersion).append(",\napiLevel: ").append(this.apiLevel)
                .append(",\ncarrierNumber: ").append(this.carrierNumber).append(",\ncarrierName: ").append(this.carrierName)
                .append(",\nisoCountryCode: ").append(this.isoCountryCode).append(",\narchitecture: ").append(this.architecture)
                .append(",\nbitness: ");
        return builder.append(this.bitness).append(",\n}").toString();
    }

    public static final class Orientation {
        public final String value;

        public Orientation(String value) {
            this.value = value;
        }

        /**
         * Maps the Configuration orientation value the provider passes in: 1 gives a portrait
         * label, 2 gives a landscape label, and 0 or any other number gives an empty Optional, so
         * no label exists for an undefined orientation.
         */
        public static Optional<Orientation> newInstance(int config) {
            switch (config) {
                case 1:
                    return Optional.of(new Orientation("portrait"));
                case 2:
                    return Optional.of(new Orientation("landscape"));
                case 0:
                default:
                    return Optional.empty();
            }
        }

        @Override
        public final String toString() {
            // Returns the bare label, such as "portrait", with no class name.
            return this.value;
        }
    }
}
