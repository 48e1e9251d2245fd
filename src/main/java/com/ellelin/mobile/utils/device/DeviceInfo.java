package com.ellelin.mobile.utils.device;

/**
 * Holds string keys naming device properties; it has only constants and no instances. Keys are
 * dotted and lowercase, grouped by prefix: "system.", "device.", "screen.", "ram.", "android." and
 * "ios.".
 */
public final class DeviceInfo
{

	/**
	 * Code that matches the literal string instead of the constant stops matching if a value here
	 * is changed.
	 */
	public static final String OS_VERSION = "system.version";
	public static final String OS_NAME = "system.name";
	public static final String BUILD_NAME = "build.name";
	public static final String MANUFACTURER = "device.manufacturer";
	public static final String MODEL = "device.model";
	public static final String BRAND = "device.brand";
	public static final String LOCALE = "device.locale";

	/**
	 * Device default language
	 */
	public static final String DEFAULT_LANG = "device.lang";

	/**
	 * Country code of Device default Locale
	 */
	public static final String LOCALE_COUNTRY_CODE = "device.locale.country";

	/** System uptime */
	public static final String SYSTEM_UPTIME = "system.uptime";

	/** Headphones have been attached to device */
	public static final String HEADPHONES_ATTACHED = "device.headphones.attached";

	/** Total RAM */
	public static final String TOTAL_RAM = "ram.total";

	/** Available RAM */
	public static final String AVAIL_RAM = "ram.available";

	/** Device time zone. */
	public static final String TIMEZONE = "device.timezone";

	/**
	 * Device time zone raw offset.
	 */
	public static final String TIMEZONE_RAW_OFFSET = "device.timezone.raw.offset";

	/**
	 * Device CPU ABI/Architecture
	 */
	public static final String CPU_ABI = "device.cpu.abi";

	/**
	 * Debugger is connected to Device
	 */
	public static final String DEBUGGER_CONNECTED = "device.debugger.connected";

	/**
	 * True if battery is currently charging.
	 */
	public static final String CHARGING = "device.charging";

	/**
	 * Screen width
	 */
	public static final String SCREEN_WIDTH = "screen.width";

	/**
	 * Device's battery level
	 */
	public static final String BATTERY_LEVEL = "device.battery.level";

	/**
	 * Screen height
	 */
	public static final String SCREEN_HEIGHT = "screen.height";

	/**
	 * Device's ID
	 */
	public static final String DEVICE_ID = "device.id";

	/**
	 * Android-only keys share the "android." prefix, and all density variants nest under
	 * "android.screen.density".
	 */
	public static final String ANDROID_PRODUCT = "android.product";
	public static final String ANDROID_DENSITY = "android.screen.density";
	public static final String ANDROID_DENSITY_DPI = "android.screen.density.dpi";
	public static final String ANDROID_DENSITY_LOW = "android.screen.density.low";
	public static final String ANDROID_DENSITY_HIGH = "android.screen.density.high";
	public static final String ANDROID_DENSITY_DEFAULT = "android.screen.density.default";
	public static final String ANDROID_SCALED_DENSITY = "android.screen.density.scaled";
	public static final String ANDROID_VERSION_NAME = "android.version.name";
	public static final String ANDROID_VERSION_CODE = "android.version.code";
	public static final String ANDROID_BOARD = "android.board";
	public static final String ANDROID_BUILD_RELEASE = "android.build.release";
	public static final String ANDROID_BUILD_TYPE = "android.build.type";
	public static final String ANDROID_BUILD_TIME = "android.build.time";
	/**
	 * This key is "android.tags", without the "build." segment the other build keys carry.
	 */
	public static final String ANDROID_BUILD_TAGS = "android.tags";
	public static final String ANDROID_BUILD_DISPLAY = "android.build.display";
	public static final String ANDROID_BUILD_ID = "android.build.id";
	/**
	 * The key ends in "xdpi", pairing with the "ydpi" key of ANDROID_YDPI.
	 */
	public static final String ANDROID_XDI = "android.screen.density.xdpi";
	public static final String ANDROID_YDPI = "android.screen.density.ydpi";
	public static final String ANDROID_BUILD_FINGERPRINT = "android.build.fingerprint";
	public static final String ANDROID_DEVICE = "android.device";
	public static final String ANDROID_SDK_INT = "android.sdk.int";


	/**
	 * Uses the "system." prefix, like OS_VERSION and OS_NAME, rather than a platform prefix.
	 */
	public static final String PROCESS_ID = "system.process.id";
	/**
	 * iOS-only keys share the "ios." prefix. The brightness key below says "display" where its
	 * constant says SCREEN.
	 */
	public static final String IOS_MODULE_NAME = "ios.module.name";

	/**
	 * True if multitasking is enabled.
	 */
	public static final String IOS_MULTITASKING_ENABLED = "ios.multitasking.enabled";

	/** Any accessories have been attached to device */
	public static final String IOS_ACCESSORIES_ATTACHED = "ios.accessories.attached";

	/** Screen brightness */
	public static final String IOS_SCREEN_BRIGHTNESS = "ios.display.brightness";

	/** Device is jailbroken */
	public static final String IOS_JAILBROKEN = "ios.jailbroken";

	/**
	 * Device's address
	 */
	public static final String IOS_ADDRESS = "ios.address";

	/**
	 * Total number of processors on this device
	 */
	public static final String IOS_TOTAL_PROCESSORS = "ios.total.processors.number";

	/**
	 * Number of active processors on this device
	 */
	public static final String IOS_ACTIVE_PROCESSORS = "ios.active.processors.number";
	/**
	 * SIM card country ISO code
	 */
	public static final String SIM_COUNTRY_ISO = "device.sim.country.iso";

	/** Hide the default constructor, preventing instantiation. */
	private DeviceInfo()
	{

	}

}
