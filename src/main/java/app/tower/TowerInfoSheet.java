/*
 * Shows a bottom sheet of details for one cell tower, built from a CellSite passed in through
 * setTower before the dialog is set up. setupDialog fills the header and summary rows from the
 * CellSite at once, then starts a network request whose response appends per-sector rows to the
 * same two text views, keys in one and values in the other, line for line. A WebView in the sheet
 * loads a wiki page for the tower, and its edit variant; both addresses come from buildPageUrl. An
 * overflow menu, shown only to users with at least 2000 points, sends location overrides, opens
 * the edit page or closes the sheet.
 */
package app.tower;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.JSONResponse;
import teldetix.net.teldetix.R;
import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.GsmBand;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.IdenBand;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LteBandInfo;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.NrBandInfo;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.RadioCell;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UmtsBand;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;

import app.cells.CellSite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

import com.google.gson.internal.LinkedTreeMap;

public class TowerInfoSheet extends BottomSheetDialogFragment implements PopupMenu.OnMenuItemClickListener
{
    /**
     * Tower being shown; setupDialog reads it without a null check, so setTower must be called
     * first.
     */
    CellSite tower = null;
    /**
     * The WebView, sheet view and behavior are kept in fields so the overflow menu handler can
     * load the edit page and resize the sheet later.
     */
    WebView webView = null;
    View sheetView = null;
    BottomSheetBehavior sheetBehavior = null;

    /**
     * Requests sector details for the site and, on success, appends them under whatever text the
     * two views already hold. Both views are set together at the end, so a failure leaves them as
     * they were.
     */
    private void loadCellDetails(final CellSite site, final TextView textKeys, final TextView textValues) {
        String url = AppUtils.getBaseUrl() + "api.teldetix.net/v6/getTowerInformation?MCC=" + site.mcc + "&MNC=" + site.mnc + "&RAT=" + site.rat + "&Region=" + site.lac + "&Site=" + site.siteId;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
        (
            Request.Method.GET, url, null, new Response.Listener()
            {
                // Gson turns untyped JSON into LinkedTreeMap objects, numbers into Double and
                // arrays into ArrayList, which is why the casts below use those types and why
                // values print with a trailing ".0".
                public void onJsonResponse(JSONObject response)
                {
                    try
                    {
                        Gson gson = new Gson();
                        JSONResponse apiResponse = gson.fromJson(response.toString(), JSONResponse.class);

                        // Any status other than OKAY leaves the views untouched.
                        if (apiResponse.statusCode.equals( JSONResponse.StatusCode.OKAY ))
                        {
                            String keys = textKeys.getText().toString();
                            String values = textValues.getText().toString();

                            keys += "\n";
                            values += "\n";

                            LinkedTreeMap jsonResp = (LinkedTreeMap) apiResponse.responseJSON;
                            LinkedTreeMap cells = (LinkedTreeMap) jsonResp.get("cells");
                            // The n-th entry of channels belongs to the n-th sector in cells; the
                            // counter i pairs them, relying on LinkedTreeMap keeping the JSON
                            // order.
                            ArrayList<Double> channels = (ArrayList<Double>) jsonResp.get("channels");
                            int i = 0;

                            for(Object cellKey : cells.keySet())
                            {
                                LinkedTreeMap cell = (LinkedTreeMap) cells.get((String) cellKey);

                                // Each sector starts with a blank line and a Sector row whose
                                // value is the sector's own "Sector" field, which is why that key
                                // is skipped in the inner loop.
                                keys += "\n";
                                keys += AppGlobals.appContext.getString( R.string.tower_screen_sector ) + "\n";
                                values += "\n";
                                values += cell.get("Sector") + "\n";

                                // For each remaining field one label goes to keys and one value to
                                // values, so the two columns stay aligned row by row.
                                for(String key : (Set<String>) cell.keySet())
                                {
                                    if (key.startsWith("CDMA"))
                                        continue;

                                    if (key.equals("BSIC") && !String.valueOf(cell.get(key)).equals("1.0"))
                                        continue;

                                    if (key.equals( "Sector" ))
                                        continue;

                                    // Nested objects are not shown.
                                    if (cell.get( key ) instanceof LinkedTreeMap)
                                        continue;

                                    // Known keys get a localized label; any other key is shown as
                                    // its raw name.
                                    if (key.equals("AVG_CURRENT_SPEED_UPLINK_MBPS"))
                                    {
                                        keys += AppGlobals.appContext.getString( R.string.tower_screen_average_upload ) + "\n";
                                    }
                                    else if (key.equals("AVG_CURRENT_SPEED_DOWNLINK_MBPS"))
                                    {
                                        keys += AppGlobals.appContext.getString( R.string.tower_screen_average_download ) + "\n";
                                    }
                                    else if (key.equals("MAX_CURRENT_SPEED_DOWNLINK_MBPS"))
                                    {
                                        keys += AppGlobals.appContext.getString( R.string.tower_screen_max_download ) + "\n";
                                    }
                                    else if (key.equals("MAX_CURRENT_SPEED_UPLINK_MBPS"))
                                    {
                                        keys += AppGlobals.appContext.getString( R.string.tower_screen_max_upload ) + "\n";
                                    }
                                    else if (key.equals("FirstSeen"))
                                    {
                                        keys += AppGlobals.appContext.getString( R.string.tower_screen_first_seen ) + "\n";
                                    }
                                    else if (key.equals("LastSeen"))
                                    {
                                        keys += AppGlobals.appContext.getString( R.string.tower_screen_last_seen ) + "\n";
                                    }
                                    else if (key.equals("Bearing"))
                                    {
                                        keys += AppGlobals.appContext.getString( R.string.text_bearing ) + "\n";
                                    }
                                    else if (key.equals("SubSystem"))
                                    {
                                        keys += AppGlobals.appContext.getString( R.string.text_network_type ) + "\n";
                                    }
                                    else
                                    {
                                        keys += key + "\n";
                                    }

                                    // FirstSeen and LastSeen arrive as Double and are cast to long
                                    // before being formatted as dates, with dots turned into
                                    // commas. Because the MBPS test comes before the Signal test,
                                    // a key holding both gets the Mbps unit.
                                    if (key.equals("FirstSeen") || key.equals("LastSeen"))
                                    {
                                        double value = (Double) cell.get( key );
                                        values += AppUtils.formatDate( (long) value ).replace( ".", "," ) + "\n";
                                    }
                                    else if (key.contains( "MBPS" ))
                                    {
                                        values += String.valueOf(cell.get( key )) + " Mbps" + "\n";
                                    }
                                    else if (key.contains( "Signal" ))
                                    {
                                        values += String.valueOf(cell.get( key )) + " dBm" + "\n";
                                    }
                                    else
                                    {
                                        values += String.valueOf(cell.get( key )) + "\n";
                                    }
                                }

                                // Adds the channel number, then derives band and frequencies from
                                // it using the band class for the site's RAT.
                                if (channels.get( i ) != null)
                                {
                                    try
                                    {
                                        keys += "EA/UA/A/RFCN" + "\n";
                                        values += String.valueOf( channels.get( i ) ) + "\n";

                                        // The channel is truncated to an int, so 1850.0 becomes
                                        // 1850.
                                        int channelNum = channels.get( i ).intValue();
                                        RadioCell radioCell = null;

                                        switch (site.rat)
                                        {
                                            case "NR":
                                                radioCell = new NrBandInfo( channelNum );
                                                break;
                                            case "LTE":
                                                radioCell = new LteBandInfo( channelNum );
                                                break;
                                            case "GSM":
                                                radioCell = new GsmBand( channelNum );
                                                break;
                                            case "UMTS":
                                                radioCell = new UmtsBand( channelNum );
                                                break;
                                            case "iDEN":
                                                radioCell = new IdenBand( channelNum );
                                                break;
                                        }

                                        // The MCC and MNC are set before selectBand is called;
                                        // bandNo, downlinkFreq and uplinkFreq are read only after
                                        // it.
                                        radioCell.setMcc( site.mcc );
                                        radioCell.setMnc( site.mnc );
                                        radioCell.selectBand();

                                        keys += AppGlobals.appContext.getString( R.string.text_network_band ) + "\n";
                                        values += radioCell.bandNo + "\n";
                                        keys += AppGlobals.appContext.getString( R.string.tower_screen_frequency ) + "\n";
                                        values += radioCell.downlinkFreq + "/" + radioCell.uplinkFreq + " MHz" + "\n";
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }

                                i++;
                            }

                            // This strips the ".0" that Double values print with, so "1800.0"
                            // shows as "1800", and leaves decimals such as "2.05" whole.
                            values = values.replaceAll( "\\.0(?!\\d)", "" );

                            textKeys.setText( keys );
                            textValues.setText( values );
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Volley calls this raw listener with an Object; it is cast to JSONObject and
                // passed on.
                @Override
                public void onResponse(Object response)
                {
                    onJsonResponse( (JSONObject) response );
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    try
                    {
                        AppUtils.showMessage
                                (
                                        AppGlobals.appContext.getResources().getString( R.string.text_error ),
                                        AppGlobals.appContext.getResources().getString( R.string.text_network_error ) + error.getMessage(), false, true);
                    } catch (Exception ex) { }
                }
            }
        );

        // The request only runs once the shared queue picks it up, so the response arrives after
        // setupDialog has set the summary text.
        AppGlobals.requestQueue.add(jsonObjectRequest);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.tower_infowindow, null);
        TextView textSite = contentView.findViewById(R.id.textViewSite);
        TextView textKeys = contentView.findViewById(R.id.tower_textViewKeys);
        TextView textValues = contentView.findViewById(R.id.tower_textViewValues);
        TextView textBands = contentView.findViewById(R.id.textviewTowerBands);
        webView = contentView.findViewById(R.id.tower_webview);
        TextView textRat = contentView.findViewById(R.id.textviewTowerRAT);

        ImageButton imageButtonOptions = contentView.findViewById( R.id.tower_details_page_overflowmenu );
        // Users with fewer than 2000 points see no menu button; INVISIBLE keeps its space in the
        // layout.
        if (LoginManager.getInstance().points < 2000)
            imageButtonOptions.setVisibility( View.INVISIBLE );

        imageButtonOptions.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view) {
                                showOverflowMenu(view);
                            }
                        }
                );

        // With no RAT nothing below runs, including setContentView near the end.
        if (tower.rat == null)
            return;

        // The site id label depends on the RAT: eNB for LTE, NB for UMTS, BTS for GSM and "Site "
        // for anything else.
        String prefix = "Site ";

        if (tower.rat.equals( "LTE" )) prefix = "eNB ";
        else if (tower.rat.equals( "UMTS" )) prefix = "NB ";
        else if (tower.rat.equals( "GSM" )) prefix = "BTS ";

        textRat.setText( tower.rat );
        // With showHexValues the site id is shown as eight hex digits.
        textSite.setText( prefix + (AppGlobals.showHexValues ? AppUtils.toHex8( tower.siteId ) : tower.siteId) );

        // Visible towers get a green site label.
        if (tower.visible)
            textSite.setTextColor(Color.parseColor("#74d413"));


        String keys = "";
        String values = "";
        String bands = "";

        // The area code row is labelled TAC for LTE and NR, LAC for UMTS, GSM and iDEN, and SID for
        // CDMA.
        if (tower.rat.equals( "LTE" ) || tower.rat.equals( "NR" ))
            keys += AppGlobals.appContext.getResources().getString( R.string.tower_screen_lte_tac ) + "\n";
        else if (tower.rat.equals( "UMTS" ) || tower.rat.equals( "GSM" ) || tower.rat.equals( "iDEN" ))
            keys += getString( R.string.tower_screen_umts_lac ) + "\n";
        else if (tower.rat.equals( "CDMA" ))
            keys += getString(R.string.tower_screen_cdma_sid) + "\n";

        // The area code value is added for every RAT, whether or not a label row was added above.
        values += tower.lac + "\n";

        keys += AppGlobals.appContext.getResources().getString( R.string.tower_screen_first_seen ) + "\n";
        // Dates are formatted with dots replaced by commas, matching the rows added from the
        // network response.
        values += AppUtils.formatDate( tower.firstSeen ).replace( ".", "," ) + "\n";

        keys += AppGlobals.appContext.getResources().getString( R.string.tower_screen_last_seen ) + "\n";
        values += AppUtils.formatDate( tower.lastSeen ).replace( ".", "," ) + "\n";

        // Band numbers are sorted in place, so the tower's own list is reordered. For [20, 3, 7]
        // the text is "B3 B7 B20 ", ending in a space.
        if (tower.bandNumbers != null)
        {
            Collections.sort( tower.bandNumbers );

            for (Object bandNo : tower.bandNumbers)
                bands += "B" + (Integer) bandNo + " ";

            textBands.setText( bands );
        }


        // The request only appends to the views, so the summary set just below stays at the top
        // once the response arrives.
        loadCellDetails(tower, textKeys, textValues);

        textKeys.setText(keys);
        textValues.setText(values);

        // JavaScript and DOM storage are turned on for the wiki pages loaded below.
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setDomStorageEnabled( true );
        webView.setWebViewClient( new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // On a load error the view is cleared to a blank page.
                view.loadUrl( "about:blank" );
                super.onReceivedError( view, errorCode, description, failingUrl );
            }

            @Override
            public void onReceivedHttpError( WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                // Only a 404 for the rendered page is handled: the view then shows links to the
                // edit page and to the upload page instead. Other HTTP errors are left to the
                // default handling.
                if (request.getUrl().toString().contains( "action=render" ))
                {
                    if (errorResponse.getStatusCode() == 404)
                    {
                        String data = "<html><body><p>";
                        // The links carry the "newwindow:" prefix, so shouldOverrideUrlLoading
                        // opens them outside the sheet.
                        data += "<a href='newwindow:" + buildPageUrl( "edit" ) + "'>" + AppGlobals.appContext.getString( R.string.menu_map_no_edit_details_content_link );
                        data += "<br /><br />";
                        data += "<a href='newwindow:https://docs.teldetix.net/mw/Special:Upload' target='_blank'>" + AppGlobals.appContext.getString( R.string.menu_map_no_edit_details_content_link_upload );
                        data += "</a></p></body></html>";

                        webView.loadData( data, "text/html", null );
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Links prefixed with "newwindow:" are opened outside the sheet
                if (url.contains( "newwindow:" ))
                {
                    url=url.substring( url.indexOf( ":" ) + 1);
                    Intent intent=new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
                    startActivity( intent );
                    return true;
                }

                // Other links load inside the WebView.
                return false;
            }
        });

        // The long click is consumed and long clicks are turned off, so pressing and holding on
        // the page does nothing.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setLongClickable( false );
        webView.loadUrl( buildPageUrl( "render" ) );

        dialog.setContentView(contentView);

        // design_bottom_sheet is the container id the Material bottom sheet dialog uses; the
        // behavior attached to it controls peek height and state.
        sheetView = (View) dialog.findViewById( R.id.design_bottom_sheet );
        sheetBehavior = BottomSheetBehavior.from( sheetView );

        // setPeekHeight takes pixels, so the collapsed sheet is 250 px tall.
        int infoHeight = 250;
        sheetBehavior.setPeekHeight( infoHeight );
    }

    /**
     * Builds the wiki address for the given action, with the page title made of MCC, MNC, the area
     * code for GSM and UMTS only, and the site id joined by underscores. For MCC 310, MNC 260,
     * area code 1234 and site 567, a GSM tower gives "310_260_1234_567" and an LTE tower gives
     * "310_260_567".
     */
    public String buildPageUrl( String action )
    {
        return "https://www.teldetix.net/mw/index.php?action=" + action + "&title=" + tower.mcc + "_" + tower.mnc + (( ! "GSM".equals( tower.rat ) && ! "UMTS".equals( tower.rat )) ? "" : "_" + tower.lac) + "_" + tower.siteId;
    }

    public void setTower( CellSite tower )
    {
        this.tower = tower;
    }

    /**
     * Inflates the tower menu into a popup anchored at the button; item clicks come back to
     * onMenuItemClick on this sheet.
     */
    public void showOverflowMenu(View view)
    {
        PopupMenu popup = new PopupMenu( AppGlobals.appContext, view );
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate( R.menu.activity_towerinfo, popup.getMenu() );
        popup.setOnMenuItemClickListener( this );
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = false;

        switch(menuItem.getItemId())
        {
            case R.id.menu_tower_restore:
                // Sends the override through AppUtils using the tower's MCC, MNC, area code, site
                // id and RAT, then closes the sheet.
                AppUtils.sendOverrideUnknownLocation( tower.mcc, tower.mnc, tower.lac, tower.siteId, tower.rat );
                dismiss();
                result = true;
                break;
            case R.id.menu_tower_edit_details:
                if (webView != null)
                {
                    // Loads the edit page, expands the sheet and sets the peek height to 0, so a
                    // collapsed sheet is hidden completely.
                    webView.loadUrl( buildPageUrl( "edit" ) );
                    sheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );
                    sheetBehavior.setPeekHeight( 0 );
                }

                result = true;
                break;
            case R.id.menu_tower_move:
                // Only shows a hint and closes the sheet; the move itself happens on the map.
                AppUtils.showMessage(null,"Hold and drag tower in order to move it on the map", false, false);
                dismiss();
                result = true;
                break;
            case R.id.menu_tower_delete:
                // Same identifying fields as the restore item, but through
                // sendOverrideZeroLocation, then the sheet closes.
                AppUtils.sendOverrideZeroLocation( tower.mcc, tower.mnc, tower.lac, tower.siteId, tower.rat );
                dismiss();
                result = true;
                break;
        }

        return result;
    }

}
