/*
 * Gathers a device snapshot from the wrapped context and system APIs and reports an SSCoreDevice
 * to a listener, with a failure Result only when no context is held. provideDevice only posts a
 * MainThreadDelivery to the main looper; deliverDevice does the gathering synchronously. The
 * connection type comes from the shared SSCoreReachability instance, screen data from the display
 * metrics, carrier data from TelephonyManager and CPU data from Build.
 */
package jp.obnotia.sscore.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import jp.obnotia.sscore.type.Optional;
import jp.obnotia.sscore.type.Result;

public final class SSCoreDeviceProvider extends SSCoreDeviceProvidable {
    public final Optional<Context> optionalContext;

    public SSCoreDeviceProvider(Context context) {
        this.optionalContext = Optional.of(context);
    }

    public final void deliverDevice(OnDeviceProvidedListener listener) {
        if (this.optionalContext.isEmpty()) {
            if (listener != null) {
                listener.onDeviceProvided(Result.failure(new DeviceException("The Device instance isn't created because the context is null.")));
            }
            return;
        }
        Context context = this.optionalContext.forced();
        String accessor;
        // Only WIFI and CELLULAR get a name; any other connection state becomes the empty string.
        switch (SSCoreReachability.getInstance().getConnection(this.optionalContext)) {
            case WIFI:
                accessor = "wifi";
                break;
            case CELLULAR:
                accessor = "carrier";
                break;
            default:
                accessor = "";
                break;
        }

        Resources resources = context.getResources();

        DisplayMetrics dm = resources.getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest dp: 1000 px at density 2.625 is
        // 380.95, plus 0.5 is 381.45, which truncates to 381.
        int screenWidth = (int) (dm.widthPixels / dm.density + 0.5f);
        int screenHeight = (int) (dm.heightPixels / dm.density + 0.5f);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String carrierNumber;
        String simOperator = telephonyManager.getSimOperator();
        // A non-empty SIM operator code must have at least three characters, since insert(3, ...)
        // throws on a shorter string. For example, "12345" becomes "123-45".
        if (simOperator.isEmpty()) {
            carrierNumber = "";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(simOperator);
            stringBuilder.insert(3, '-');
            carrierNumber = stringBuilder.toString();
        }

        String abi;
        // Prefers the first entry of SUPPORTED_ABIS, which is the most preferred ABI, and falls
        // back to CPU_ABI when that array is null or empty.
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            abi = Build.SUPPORTED_ABIS[0];
        } else {
            abi = Build.CPU_ABI;
        }

        // For example, "arm64-v8a" in SUPPORTED_64_BIT_ABIS gives 64, while an ABI missing from
        // that list, such as "armeabi-v7a", gives 32.
        int bit = Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains(abi) ? 64 : 32;

        SSCoreDevice result = new SSCoreDevice(
                accessor,
                Locale.getDefault().getLanguage(),
                Locale.getDefault().toString(),
                Optional.of(TimeZone.getDefault().getID()).orElse(""),
                screenWidth,
                screenHeight,
                dm.widthPixels,
                dm.heightPixels,
                dm.density,
                SSCoreDevice.Orientation.newInstance(resources.getConfiguration().orientation),
                Optional.of(Build.MODEL).orElse(""),
                Optional.of(Build.MANUFACTURER).orElse(""),
                Optional.of(Build.BRAND).orElse(""),
                "Android",
                Optional.of(Build.VERSION.RELEASE).orElse(""),
                Build.VERSION.SDK_INT,
                carrierNumber,
                Optional.of(telephonyManager.getNetworkOperatorName()).orElse(""),
                Optional.of(telephonyManager.getNetworkCountryIso()).orElse(""),
                Optional.of(abi).orElse(""),
                bit
        );

        if (listener != null) {
            listener.onDeviceProvided(Result.success(result));
        }
    }

    @Override
    public void provideDevice(OnDeviceProvidedListener listener) {
        // Posting moves the work to a later turn of the main looper instead of running it inside
        // this call.
        new Handler(Looper.getMainLooper()).post(new MainThreadDelivery(this, listener, (byte) 22));
    }
}
