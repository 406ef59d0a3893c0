/*
 * Describes one cell site as a map cluster item. It is built either from a JSON description,
 * parsed field by field, or from values computed locally by CellDatabase.findSitesInArea.
 * getPosition, getTitle and getSnippet give the clustering library its marker data, and the
 * snippet is the raw JSON.
 */
package app.cells;

import teldetix.net.teldetix.AppGlobals;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.maps.android.clustering.ClusterItem;

public class CellSite implements ClusterItem {
    public String title;
    public int siteId, mcc, mnc, lac;
    private String json;
    public LatLng position;
    public boolean visible;
    public String rat;
    public boolean towerMover = false;
    public Long firstSeen, lastSeen;

    public ArrayList bandNumbers;

    public CellSite(int MCC, int MNC, String siteDetailsJSON) {
        json = siteDetailsJSON;

        try {
            // Null or empty JSON goes to the catch block, so the site keeps default values: zero
            // ids and a null position and title.
            if (siteDetailsJSON == null || siteDetailsJSON.length() < 1)
                throw new Exception("NO JSON PROVIDED");

            JSONObject siteDetails = new JSONObject(siteDetailsJSON);

            mcc = MCC;
            mnc = MNC;
            // A missing key or bad number stops parsing at that field. Fields set before it keep
            // their values, and the rest stay at their defaults.
            lac = Integer.valueOf(siteDetails.getString("regionID"));
            siteId = Integer.valueOf(siteDetails.getString("siteID"));
            rat = siteDetails.getString("RAT");

            position = new LatLng(siteDetails.getDouble("latitude"), siteDetails.getDouble("longitude"));

            // When AppGlobals.showHexValues is set, the hex GCI title takes priority over the title
            // chosen from the RAT.
            if (AppGlobals.showHexValues)
                title = "GCI " + Integer.toHexString(siteId);
            else if ("LTE".equals(rat))
                title = "eNB " + siteId;
            else if ("NR".equals(rat))
                title = "gNB " + siteId;
            else if ("UMTS".equals(rat)) {
                title = "NB " + siteId;
            } else {
                title = "BTS " + siteId;
            }

            visible = siteDetails.getBoolean("visible");

            firstSeen = siteDetails.getLong("firstseendate");
            lastSeen = siteDetails.getLong("lastseendate");

            if (siteDetails.has("bandNumbers") && !siteDetails.isNull("bandNumbers")) {
                // bandNumbers stays null when the key is absent or null, and duplicate band
                // numbers are added once.
                bandNumbers = new ArrayList();

                JSONArray bandsJson = siteDetails.getJSONArray("bandNumbers");
                for (int i = 0; i < bandsJson.length(); i++) {
                    int band = bandsJson.getInt(i);
                    if (!bandNumbers.contains(band))
                        bandNumbers.add(band);
                }
            }

            // A towerMover value of 0 or less, or a missing one, leaves the flag false.
            if (siteDetails.has("towerMover") && !siteDetails.isNull("towerMover") && siteDetails.getInt("towerMover") > 0)
                towerMover = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getSnippet() {
        // Sites from the second constructor have no JSON, so this returns null for them.
        return json;
    }

    public void setFirstSeen(Long timestamp) {
        firstSeen = timestamp;
    }

    public void setLastSeen(Long timestamp) {
        lastSeen = timestamp;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "MCC: " + mcc + "\nMNC: " + mnc + "\nLAC: " + lac + "\nBase: " + siteId + "\nSystem type: " + rat + "\nFirst seen: " + firstSeen + "\nLast seen: " + lastSeen;
    }

    public CellSite(LatLng location, String pinTitle, String pinSnippet, final int MCC, final int MNC, final int LAC, final int cellID, String network_type, boolean isVisible) {
        mcc = MCC;
        mnc = MNC;
        lac = LAC;
        siteId = cellID;
        visible = isVisible;
        rat = network_type;
        position = location;

        title = pinTitle;
    }
}
