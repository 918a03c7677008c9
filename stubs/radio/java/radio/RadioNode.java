/*
 * Keeps each simulated node's settings in one in-memory map filled with the same starting values
 * on every run. Status, position and media descriptions are built from that map and a few fields,
 * not measured, so a run always starts from the same radio state.
 */
package radio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node held by the stand-in radio: its encapsulation values (what the app reads and writes),
 * and the status and location that its /pli/node/additions carry, built from those values.
 */
class RadioNode {
    final String id;
    final String host;
    final int serial;
    final int hops;
    final String quality;
    final String[] streams;
    final Map<String, Object> cfg = new LinkedHashMap<>();
    double lat, lon, alt, heading, speed, battery;
    boolean present = true;
    boolean streaming, zeroized;

    RadioNode(String id, int index, String model, String alias, String mode, int serial, int hops,
              String quality, double lat, double lon, String... streams) {
        this.id = id;
        this.host = "127.0.1." + index;
        this.serial = serial;
        this.hops = hops;
        this.quality = quality;
        this.lat = lat;
        this.lon = lon;
        // Altitude and battery come from the index alone (index 1 gives 413 and 85.5). The battery
        // field is never changed afterwards, so status keeps reporting the same level even after
        // device/battery/level is written.
        this.alt = 410 + index * 3;
        this.battery = 95 - index * 9.5;
        this.streams = streams;
        cfg.put("device/model_number", model);
        cfg.put("networking/alias", alias);
        cfg.put("device/operational_mode", mode);
        cfg.put("networking/symbology", index == 1 ? "a-f-G-U-C-I" : "a-f-G-U-C");
        cfg.put("networking/configuration/ip_static/subnet_mask", 16);
        cfg.put("tww/voice_channel", String.valueOf(index - 1));
        cfg.put("tww/configuration/command_priority", index == 1 ? 1 : 0);
        cfg.put("tww/configuration", waveforms());
        cfg.put("tww/configuration/active_load/index", 0);
        cfg.put("device/headset", "standard-gain");
        cfg.put("device/network_audibles", true);
        cfg.put("pli/min_gps_source", "GPS");
        cfg.put("device/gps/antenna/power", false);
        cfg.put("device/gps/power", true);
        cfg.put("device/audio/volume", 4);
        cfg.put("device/battery/level", battery);
        cfg.put("device/battery/charging", false);
        cfg.put("device/battery/fault", false);
        cfg.put("device/wifi/configuration", map("authentication", "open", "channel", 6, "cipher", "aes-ccmp",
                "protocol", "wpa2", "ssid", "TARC" + id, "wpa_passphrase", "radio-" + id, "ssid_broadcast", true));
        if (has("video_id0") || has("audio_video_id0")) {
            String type = mediaType();
            boolean h264 = type.equals("video_id0");
            Map<String, Object> video = h264
                    ? map("codec", "H.264", "capture_size", "320x240", "frame_rate", 15, "bit_rate", 256000)
                    : map("codec", "M-JPEG", "capture_size", "640x480", "quality", "Medium", "update_interval", "1/2");
            video.put("orientation", 0);
            video.put("ptz_supported", has("ptz_id0"));
            cfg.put("media/configuration", map(type, map("id", type, "type", "video_stream", "duration", "300",
                    "triggers", List.of("timer_0"), "video", video,
                    "audio", map("codec", "AAC", "sample_rate", 16000, "bit_rate", 32000),
                    "network", map("multicast_address", "239.1.1." + index, "multicast_port", 5004,
                            "multicast_time_to_live", 8, "QoS", "High"))));
            Map<String, Object> sensor = map("idle_time", 300, "sleep_mode", "always_on",
                    "wireless", map("enabled", true, "wake_on_trigger", false, "wake_on_wireless", true),
                    "timers", new ArrayList<>(List.of(map("index", 0, "enabled", true, "wake_on_trigger", false,
                            "wake_on_wireless", false, "repeating", true, "duration", 3600))));
            for (String t : new String[] {"trigger_0", "trigger_1", "trigger_video", "trigger_audio"}) {
                sensor.put(t, map("enabled", t.equals("trigger_0"), "wake_on_trigger", true,
                        "wake_on_wireless", false, "threshold", 50));
            }
            cfg.put("sensor/configuration", sensor);
        }
        if (has("ptz_id0")) {
            cfg.put("pan_tilt_zoom/pan_tilt", map("pan_tilt", map("pan_position", 0, "tilt_position", 0)));
            cfg.put("pan_tilt_zoom/zoom", map("zoom", 1));
            cfg.put("schema/pan_tilt_zoom/pan_tilt.json", map("pan_tilt", map("properties", map(
                    "pan_position", map("minimum", -170, "maximum", 170),
                    "tilt_position", map("minimum", -30, "maximum", 90)))));
            cfg.put("schema/pan_tilt_zoom/zoom.json", map("zoom", map("minimum", 1, "maximum", 29)));
        }
    }

    boolean has(String stream) {
        return List.of(streams).contains(stream);
    }

    /** The media type (a DeviceIdType name) of this node's stream, or null. */
    String mediaType() {
        return has("video_id0") ? "video_id0" : has("audio_video_id0") ? "audio_video_id0" : null;
    }

    String baseUrl() {
        return "https://" + host + ":443";
    }

    @SuppressWarnings("unchecked")
    List<Object> loads() {
        return (List<Object>) ((Map<String, Object>) cfg.get("tww/configuration")).get("wb_loads");
    }

    @SuppressWarnings("unchecked")
    int channelCount() {
        Object index = cfg.get("tww/configuration/active_load/index");
        // Counts the voice channels of the active load. Every load is built with 8 channels, so
        // this is 8 unless a write has replaced tww/configuration.
        Map<String, Object> load = (Map<String, Object>) ((Map<String, Object>) loads().get((Integer) index)).get("tsm_load");
        return ((List<Object>) load.get("voice_channels")).size();
    }

    Object read(String key) {
        if (key.equals("tww/configuration/active_load")) {
            return loads().get((Integer) cfg.get("tww/configuration/active_load/index"));
        }
        return cfg.get(key);
    }

    /** Stores a written value; answers an error text when the value is refused. */
    @SuppressWarnings("unchecked")
    String write(String key, Object value) {
        switch (key) {
            case "tww/voice_channel":
                value = String.valueOf(value);
                break;
            case "device/audio/volume":
            case "tww/configuration/command_priority":
            case "tww/configuration/active_load/index":
                try {
                    value = Integer.valueOf(String.valueOf(value).trim());
                } catch (NumberFormatException e) {
                    return "not a number";
                }
                if (key.endsWith("index") && ((Integer) value < 0 || (Integer) value >= loads().size())) {
                    return "no such load";
                }
                break;
            case "pan_tilt_zoom/pan_tilt":
                if (value == null) {
                    value = map("pan_tilt", map("pan_position", 0, "tilt_position", 0));
                }
                break;
            case "sensor/configuration":
            case "media/configuration":
                if (!(value instanceof Map)) {
                    return "not an object";
                }
                Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) (key.startsWith("media") ? Map.of() : cfg.getOrDefault(key, Map.of())));
                merged.putAll((Map<String, Object>) value);
                if (merged.get("timers") instanceof List) {
                    List<Object> timers = (List<Object>) merged.get("timers");
                    for (int i = 0; i < timers.size(); i++) {
                        ((Map<String, Object>) timers.get(i)).putIfAbsent("index", i);
                    }
                }
                value = merged;
                break;
            default:
                break;
        }
        cfg.put(key, value);
        return null;
    }

    Map<String, Object> status() {
        Map<String, Object> caps = new LinkedHashMap<>();
        for (String s : streams) {
            caps.put(s, true);
        }
        return map("alias", cfg.get("networking/alias"), "operational_mode", cfg.get("device/operational_mode"),
                "voice_channel", cfg.get("tww/voice_channel"),
                "command_priority", cfg.get("tww/configuration/command_priority"),
                "symbology", cfg.get("networking/symbology"), "zeroized", zeroized, "serial_number", serial,
                "expected_update_period", 30, "hop_count", hops, "ntr_quality", quality, "battery", battery,
                "sleep_mode", "always_on", "healthy", true, "stream_configurations", caps);
    }

    Map<String, Object> location() {
        return map("latitude", lat, "longitude", lon, "altitude", alt, "heading", heading, "speed", speed,
                "climb", 0.0, "source", "Internal GPS", "satellites", 9, "mgrs",
                String.format("32TMT%05d%05d", (int) ((lon - 8.5) * 75000) + 46000, (int) ((lat - 47.3) * 111000) + 47000));
    }

    Map<String, Object> media() {
        String type = mediaType();
        return map("source_id", id, "node_id", id, "media_type", type, "media_id", id + "-" + type,
                "path", "media/" + id + "/" + type, "port", 554, "url", "rtsp://127.0.0.1:554/media/" + id + "/" + type,
                "serial_number", serial, "name", cfg.get("networking/alias"), "location", map("latitude", lat, "longitude", lon));
    }

    private static Map<String, Object> waveforms() {
        List<Object> loads = new ArrayList<>();
        String[] names = {"TSM Wideband A", "TSM Wideband B"};
        for (int l = 0; l < names.length; l++) {
            List<Object> channels = new ArrayList<>();
            for (int c = 1; c <= 8; c++) {
                channels.add(map("name", "VC " + c, "type", c <= 6 ? "voice" : "data", "time_to_live", 3));
            }
            loads.add(map("tsm_load", map("name", names[l], "center_frequency", 1350000000L + l * 25000000L,
                    "bandwidth", 5000000L * (l + 1), "transmit_power", l == 0 ? "High" : "Low",
                    "command_network_names", List.of("CMD-1", "CMD-2", "CMD-3"), "voice_channels", channels,
                    "comsec_keyset", "KS-" + (l + 1), "transec_key", "TK-" + (l + 1), "default_voice_channel", 0,
                    "estimated_max_data_rate", l == 0 ? "2.4 Mbps" : "4.8 Mbps")));
        }
        return map("wb_loads", loads, "default_waveform", "TSM", "default_wb_load", "0");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
