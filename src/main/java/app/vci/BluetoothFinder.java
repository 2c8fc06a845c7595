/*
 * Looks up the Bluetooth address for the current serial number: it needs a user profile and a
 * non-empty serial from DeviceInfo, then searches the bonded devices from BluetoothManager2 with
 * MatchPredicate2. Each failure path logs an error and returns null.
 */
package app.vci;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.BluetoothManager2;
import com.draronex.appcore.diagnosis.MatchPredicate2;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.ProfileManager;

import java.util.Optional;

public final class BluetoothFinder {

    public static String findBluetoothAddress(Context context, ProfileManager profile) {
        String message;

        if (profile.getUserProfile() == null) {
            // 用户的Profile信息为空, 无法找到对应的蓝牙设备
            message = "error->The current user profile is empty,connection fail!";

        } else {

            // 查找出当前的 SerialNo 的蓝牙地址
            String serialNo = DeviceInfo.getSerialNo(context);

            if (TextUtils.isEmpty(serialNo)) {
                message = "error->The sequence number currently selected is empty,connection fail!";
            } else {
                // If several bonded devices pass the predicate, findAny returns one of them with
                // no ordering guarantee.
                Optional<BluetoothDevice> deviceOptional = BluetoothManager2.findAllBoundDevices().stream().filter(new MatchPredicate2(serialNo, 7)).findAny();
                if (deviceOptional.isPresent()) {
                    return deviceOptional.get().getAddress();
                }
                message = "error->The current Bluetooth cannot be found!";
            }
        }
        // All three failure cases reach here with their own message; a found device has already
        // returned its address.
        Log.e("ParameterBuilder", message);
        return null;
    }
}
