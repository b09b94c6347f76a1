/*
 * Supplies fixed byte payloads for a simulated payment server, writing each reply as a hex string
 * that getBytes decodes with Apache Commons Codec. The two single-message replies are decoded
 * again on every call. The configuration replies are decoded into a static list that every caller
 * shares until resetConfigData clears it. configResponse is the indexed read path over that list.
 */
package com.calbelia.android.sdk.powapin.drivers.server.simulation;

import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;

public class PowaSimulationData {

    private static final String TAG = "PowaSimulationData";

    /**
     * Static, so one list is shared by all callers and by every PowaSimulationServer. Null means
     * it has not been built yet, and getConfigData fills it on first use.
     */
    protected static ArrayList<byte[]> configData;


    /**
     * Decodes a fixed literal on each call, so every call returns a new array. If decoding fails,
     * the stack trace is printed and null is returned instead of an exception.
     */
    public static byte[] onlineAuthorizationServerResponse() {
        byte[] byteArray = null;
        try{
            byteArray = getBytes("E00C89060102030405068A023030DF450401020304");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Follows the same pattern as onlineAuthorizationServerResponse: a fresh array on each call,
     * or null if decoding fails.
     */
    public static byte[] completionAdviceServerResponse() {
        byte[] byteArray = null;
        try{
            byteArray = getBytes("E004DF430100DF450401020304");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Setting the list to null makes the next getConfigData call decode every entry again, which
     * yields new array objects.
     */
    public static void resetConfigData() {
        configData = null;
    }
    public static ArrayList<byte[]> getConfigData() {
        // Built lazily once; resetConfigData() forces a rebuild
        if(configData == null){
            // The list is assigned before any decoding, so if a literal fails, the entries added
            // so far stay cached and later calls do not retry.
            configData = new ArrayList<>();
            try{
                byte[] byteArray = getBytes("E060DF430101DF3E0108E256DF3E0108DF210100DF22020001DF230200449F3501219F330360F0C89F40056000A0A0019F1A0208265F2A0208265F360102DF190101DF1A0114DF1B011EDF1C0178DF1D012DDF1E0105DF200101DF240100DF490100DF450401020304");
                // configResponse indexes the entries in insertion order from 0. With all eleven
                // decoded, the valid positions are 0 to 10.
                configData.add(byteArray);

                byteArray = getBytes("E03CDF430101DF3E0109E232DF3E0109DF210102DF22020001DF230200209F0106000012345678DF3C1030303030303030303030303030303031DF2B0101DF450401020304");
                configData.add(byteArray);

                byteArray = getBytes("E059DF430101DF3E0110E24FDF3E0110DF210101DF22020001DF2302003DDF2505A000000003DF26050000000000DF27050000000000DF280500000000009F15025072DF4B0F9F02065F2A029A039C0195059F3704DF4C039F3704DF450401020304");
                configData.add(byteArray);

                byteArray = getBytes("E05CDF430101DF3E0116E252DF3E0116DF210103DF22020001DF230200409F090200019F1B04000003E8DF2C0100DF2D0400000000DF4D0100DF2E0100DF2F1056495341204352454449542020202020DF3001019F0607A0000000031010DF450401020304");
                configData.add(byteArray);

                byteArray = getBytes("E05CDF430101DF3E0117E252DF3E0117DF210103DF22020001DF230200409F090200019F1B0400000100DF2C0100DF2D0400000000DF4D0100DF2E0100DF2F105649534120454C454354524F4E202020DF3001019F0607A0000000032010DF450401020304");
                configData.add(byteArray);

                byteArray = getBytes("E06BDF430101DF3E0131E261DF3E0131DF210104DF22020001DF2302004FDF2505A0000000039F220192DF320101DF330101DF341424032512315A0A6799998900000010690F5F3400DF351D20210A500CF0406C813A00002B6000590F00FF0A679999890000001069DF380101DF450401020304");
                configData.add(byteArray);

                byteArray = getBytes("E059DF430101DF3E0111E24FDF3E0111DF210101DF22020001DF2302003DDF2505A000000004DF26050000000000DF27050000000000DF280500000000009F15025072DF4B0F9F02065F2A029A039C0195059F3704DF4C039F3704DF450401020304");
                configData.add(byteArray);

                byteArray = getBytes("E05CDF430101DF3E0120E252DF3E0120DF210103DF22020001DF230200409F090200019F1B0400000100DF2C0100DF2D0400000000DF4D0100DF2E0100DF2F104D415354455243415244204352452020DF3001019F0607A0000000041010DF450401020304");
                configData.add(byteArray);

                byteArray = getBytes("E05CDF430101DF3E0121E252DF3E0121DF210103DF22020001DF230200409F090200019F1B0400000100DF2C0100DF2D0400000000DF4D0100DF2E0100DF2F104D415354455243415244204445422020DF3001019F0607A0000000049999DF450401020304");
                configData.add(byteArray);

                byteArray = getBytes("E06BDF430101DF3E0135E261DF3E0135DF210104DF22020001DF2302004FDF2505A0000000049F2201FADF320101DF330101DF341424032512315A0A6799998900000010690F5F3400DF351D20210A500CF0406C813A00002B6000590F00FF0A679999890000001069DF380101DF450401020304");
                configData.add(byteArray);

                // This last entry is the one served just before PowaSimulationServer wraps back to
                // index 0.
                byteArray = getBytes("E004DF430100");
                configData.add(byteArray);
            }
            catch(Exception ex){
                Log.d(TAG, ex.getMessage());
            }
        }

        return configData;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller's changes are seen by later
     * callers until resetConfigData runs. Example: with eleven entries, pos 10 returns the last
     * entry, while pos 11 or -1 throws IllegalArgumentException.
     */
    public static byte[] configResponse(int pos) {
        ArrayList<byte[]> configurationData = getConfigData();

        if(configurationData.isEmpty() || pos < 0 || pos >= configurationData.size()) {
            throw new IllegalArgumentException("List is empty or the index is out of range.");
        }

        return configurationData.get(pos);
    }

    /**
     * Each pair of hex digits becomes one byte, so "0AFF" gives 0x0A and 0xFF. An odd length or a
     * non-hex character makes decodeHex throw, which is why every caller catches Exception.
     */
    public static byte[] getBytes(String s) throws Exception {
        return Hex.decodeHex(s.toCharArray());
    }

}
