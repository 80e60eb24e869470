/*
 * Switches call audio between the built-in speaker and private outputs such as the earpiece and
 * headsets, and reports each outcome as a JSON string. begin() only records the mode and speaker
 * state to restore later. The first setSpeaker() switches to communication mode and registers a
 * device callback on the main looper. applyRoute uses the communication-device API on API 31 and
 * later and the speakerphone flag before that. While the private route is in use, device changes
 * route the call again. end() unregisters the callback and restores the saved state. All of this
 * state is shared under the object's lock.
 */
package cn.obvevel.demo;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

final class VoiceCallAudio {
    private final AudioManager audio;
    private boolean active;
    private boolean routingActive;
    private boolean devicesRegistered;
    private boolean requestedSpeaker;
    /**
     * Id of the private device in use before switching to the speaker; 0 means none is remembered.
     */
    private int privateDeviceId;
    private int previousMode;
    private boolean previousSpeaker;

    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) { devicesChanged(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) { devicesChanged(); }
    };

    VoiceCallAudio(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A second call while active reports success without saving the previous state again.
     */
    synchronized String begin() {
        if (audio == null) return result(false, "当前设备不支持音频切换");
        if (active) return result(true, null);
        try {
            previousMode = audio.getMode();
            // A call mode found at start is saved as normal, so end() does not bring back a call
            // mode.
            if (previousMode == AudioManager.MODE_IN_COMMUNICATION
                    || previousMode == AudioManager.MODE_IN_CALL) previousMode = AudioManager.MODE_NORMAL;
            previousSpeaker = audio.isSpeakerphoneOn();
            privateDeviceId = 0;
            requestedSpeaker = false;
            active = true;
            routingActive = false;
            devicesRegistered = false;
            return result(true, null);
        } catch (RuntimeException ex) {
            // routingActive is still false here, so end() only clears active.
            end();
            return result(false, "无法初始化通话音频，请检查应用权限");
        }
    }

    synchronized String setSpeaker(boolean desired) {
        if (!active) return result(false, "通话音频尚未开启");
        try {
            if (!routingActive) {
                // The flag is set before setMode, so if setMode throws, end() still tries to
                // restore the saved mode.
                routingActive = true;
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (!devicesRegistered) {
                audio.registerAudioDeviceCallback(devices, new Handler(Looper.getMainLooper()));
                devicesRegistered = true;
            }
            // On failure requestedSpeaker keeps its old value, so device callbacks follow the last
            // route that worked.
            if (!applyRoute(desired)) {
                return result(false, desired ? "无法切换到扬声器，请检查系统音频设置" : "未找到可用的听筒或耳机");
            }
            requestedSpeaker = desired;
            return result(true, null);
        } catch (RuntimeException ex) {
            return result(false, "音频切换失败，请检查系统音频设置");
        }
    }

    synchronized String state() {
        return result(true, null);
    }

    synchronized String end() {
        if (!active) return result(true, null);
        active = false;
        // If routing never started, the system audio state was never changed and there is nothing
        // to undo.
        if (!routingActive) return result(true, null);
        routingActive = false;
        if (devicesRegistered) {
            try {
                audio.unregisterAudioDeviceCallback(devices);
            } catch (RuntimeException ignored) {}
        }
        devicesRegistered = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
            else audio.setSpeakerphoneOn(previousSpeaker);
        } catch (RuntimeException ignored) {}
        try {
            audio.setMode(previousMode);
        } catch (RuntimeException ignored) {}
        privateDeviceId = 0;
        return result(true, null);
    }

    /**
     * Runs on the main looper and acts only while the private route is in use. Clearing the
     * remembered id lets, for example, a newly plugged headset win over the earpiece.
     */
    private synchronized void devicesChanged() {
        if (!active || !routingActive || requestedSpeaker) return;
        privateDeviceId = 0;
        try { applyRoute(false); } catch (RuntimeException ignored) {}
    }

    private boolean applyRoute(boolean speaker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo current = audio.getCommunicationDevice();
            // The private device in use is remembered before moving to the speaker, so switching
            // back can return to it.
            if (speaker && current != null && isPrivate(current)) privateDeviceId = current.getId();
            AudioDeviceInfo selected = null;
            if (speaker) {
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        selected = device;
                        break;
                    }
                }
            } else {
                // Prefer the private device used before switching to speaker, then any headset, then the earpiece.
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (isPrivate(device) && device.getId() == privateDeviceId) {
                        selected = device;
                        break;
                    }
                }
                if (selected == null) {
                    for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                        if (isPrivate(device) && device.getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            selected = device;
                            break;
                        }
                    }
                }
                if (selected == null) {
                    for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            selected = device;
                            break;
                        }
                    }
                }
            }
            // Fails when no matching device is available or the system rejects the choice.
            return selected != null && audio.setCommunicationDevice(selected);
        }
        // On older versions the speaker is refused while Bluetooth SCO is on, and the private
        // route is refused when no private output exists.
        if (speaker && audio.isBluetoothScoOn()) return false;
        if (!speaker && !hasLegacyPrivateOutput()) return false;
        audio.setSpeakerphoneOn(speaker);
        return true;
    }

    private static boolean isPrivate(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return true;
            default:
                return false;
        }
    }

    private boolean hasLegacyPrivateOutput() {
        if (audio.isBluetoothScoOn()) return true;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (isPrivate(device)) return true;
        }
        return false;
    }

    /**
     * speaker and route are read from live system state, not from requestedSpeaker.
     */
    private String result(boolean ok, String error) {
        try {
            boolean speaker;
            String route;
            if (audio == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Example: with SCO off, speakerphone off and no private output found, the speaker
                // counts as the route.
                speaker = audio != null && !audio.isBluetoothScoOn() && (audio.isSpeakerphoneOn() || !hasLegacyPrivateOutput());
                route = speaker ? "speaker" : (audio != null && audio.isBluetoothScoOn() ? "headset" : "system");
            } else {
                AudioDeviceInfo device = audio.getCommunicationDevice();
                speaker = device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                // The route is "earpiece", "speaker", "system" when no device is set, and
                // "headset" for any other device.
                route = !speaker && device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                        ? "earpiece" : (speaker ? "speaker" : (device == null ? "system" : "headset"));
            }
            JSONObject value = new JSONObject();
            value.put("ok", ok);
            value.put("active", active);
            value.put("supported", audio != null);
            value.put("speaker", speaker);
            value.put("route", route);
            if (error != null) value.put("error", error);
            return value.toString();
        } catch (Exception ex) {
            // The fallback JSON has the same keys, so callers can parse either result the same
            // way.
            return "{\"ok\":false,\"active\":" + active + ",\"supported\":false,"
                    + "\"speaker\":false,\"route\":\"system\",\"error\":\"无法读取音频状态\"}";
        }
    }
}
