/*
 * A Gson-mapped API response holding a status code, an arbitrary payload, a license notice and an
 * optional more-results flag. getResponseData returns the payload's toString, so it throws
 * NullPointerException when the payload is null. hasMore stays null unless it is set or present in
 * the JSON.
 */
package teldetix.net.teldetix;

import com.google.gson.annotations.SerializedName;

public class JSONResponse
{
    @SerializedName("statusCode")
    public StatusCode statusCode;

    @SerializedName("responseData")
    public Object responseJSON;

    @SerializedName("license")
    private String licenseInfo = "You must have explicit permission to use this API or any data from it. All data copyright SignalAtlas.example.";

    @SerializedName("hasMore")
    public Boolean hasMore = null;

    public static enum StatusCode {
        OKAY,
        ERROR,
        AUTH_EXPIRED,
        NEED_RECAPTCHA
    }

    public String getResponseData()
    {
        return responseJSON.toString();
    }

    public JSONResponse(StatusCode status, Object responseJSON)
    {
        super();
        statusCode = status;
        try {
            this.responseJSON = responseJSON;
        } catch (Exception e) {
            statusCode = StatusCode.ERROR;
        }
    }
}
