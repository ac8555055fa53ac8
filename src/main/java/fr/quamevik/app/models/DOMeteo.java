/*
 * Holds one weather grid point parsed from a JSON object. It keeps the position, the u10 and v10
 * wind components, a wind intensity and angle as given, and temperature, precipitation and cloud
 * cover as whole numbers. Each key is read separately, and a missing one silently leaves 0.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOMeteo {
	private double latitude;
	private double longitude;
    private double u10;
    private double v10;
	private double windIntensity;
	private double windAngle;
	private int temperature;
	private int precipitation;
	private int cloudCover;

    public DOMeteo(JSONObject jsonObject, Context context) {
    	super();

    	try {
			latitude = jsonObject.getDouble("lat");
		} catch (JSONException e) {
		}
    	try {
			// Longitude here comes from "lon", while DOBoat and DOFriend read "longi".
			longitude = jsonObject.getDouble("lon");
		} catch (JSONException e) {
		}
        // u10 and v10 are stored as given; no code here derives windIntensity or windAngle from
        // them, since those come from their own keys.
        try {
            u10 = jsonObject.getDouble("u10");
        } catch (JSONException e) {
        }

        try {
            v10 = jsonObject.getDouble("v10");
        } catch (JSONException e) {
        }
		try {
			windIntensity = jsonObject .getDouble("wind_intensity");
		} catch (JSONException e) {
		}
		try {
			windAngle = jsonObject.getDouble("wind_angle");
		} catch (JSONException e) {
		}
		try {
			// The cast truncates toward zero, so 12.7 becomes 12 and -3.9 becomes -3; the same
			// applies to precipitation and cloud cover.
			temperature = (int) jsonObject.getDouble("temperature");
		} catch (JSONException e) {
		}
		try {
			precipitation = (int) jsonObject.getDouble("precipitation");
		} catch (JSONException e) {

		}
		try {
			cloudCover = (int) jsonObject.getDouble("cloud_cover");
		} catch (JSONException e) {
		}
    }

	public int getCloudCover() {
		return cloudCover;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getPrecipitation() {
		return precipitation;
	}

	public int getTemperature() {
		return temperature;
	}

	public double getU10() {
		return u10;
	}

	public double getV10() {
		return v10;
	}

	public double getWindAngle() {
		return windAngle;
	}

	public double getWindIntensity() {
		return windIntensity;
	}

	public void setCloudCover(int cloudCover) {
		this.cloudCover = cloudCover;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setPrecipitation(int precipitation) {
		this.precipitation = precipitation;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public void setU10(double u10) {
		this.u10 = u10;
	}

	public void setV10(double v10) {
		this.v10 = v10;
	}

	public void setWindAngle(double windAngle) {
		this.windAngle = windAngle;
	}

	public void setWindIntensity(double windIntensity) {
		this.windIntensity = windIntensity;
	}
}
