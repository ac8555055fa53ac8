/*
 * Synchronous HTTPS client for the app's server API: registration and login, profile, anchoring
 * and its alerts, SOS, spots and comments, messaging, friends, reference data, and buoy orders.
 * Each public method builds a URL from DOWebServicesConstantes and a form body or query string. It
 * sends them through one of the helpers near the end (callHttpWithPostBody, callHttpWithPatchBody,
 * callHttpWithDeleteBody, callHttp, callHttpPass) or through the multipart utility, and parses the
 * reply into a new DOResultFlux holding a success flag plus a JSON object or array. State shared
 * between calls lives in DOAppPreferences: login stores access_token and refresh_token, which most
 * calls send back as a Bearer header, and ancrer or getAnchor store idAnchor, which the
 * anchor-update and alert calls append to their URLs. Most writes are POSTs whose body carries a
 * _method field naming PATCH or DELETE; the order calls use a real PATCH and deleteAccount a real
 * DELETE.
 */
package fr.quamevik.app.webservices;

import android.content.Context;

import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOAddPost;
import fr.quamevik.app.fluxmodels.DOProfil;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fluxmodels.DOUserRegister;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOCarte;
import fr.quamevik.app.models.DOPosition;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static calls; each call creates its own DOResultFlux and DOAppPreferences.
 * Every call blocks until the server answers or a timeout fires, so callers must run it off
 * Android's main thread, where network access raises NetworkOnMainThreadException.
 */
public class DOCompteWebServices {
	
	/**
	 * Percent-encodes one form value as UTF-8 with URLEncoder: a space becomes "+" and reserved
	 * characters become %XX, so "a b&c" gives "a+b%26c". A null value is sent as the four letters
	 * null rather than being left out, so a caller that wants to skip an absent field must test
	 * for null itself.
	 */
	private static String encodeParam(String pValue) {
		if (pValue == null) {
			return "null";
		}
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below that falls
			// back to the raw value is not expected to run.
			return URLEncoder.encode(pValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return pValue;
		}
	}
	
	/**
	 * Registers a new account. Login, password and email are always sent; name, boat name, boat
	 * length and port are sent only when non-empty, and since length() is called on them directly
	 * those getters must return non-null strings. The reply's success flag, error code and
	 * rejected field name are copied into the result, so the caller can point the user at the
	 * field the server refused.
	 */
	public static DOResultFlux userRegister(DOUserRegister pUserRegister,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxInscription;
		String urlParameters = new String();
		// Each pair starts with "&", so the finished body begins with a separator, as in
		// "&login=...&mdp=...&email=...".
		urlParameters+="&login="+encodeParam(pUserRegister.getLogin());
		urlParameters+="&mdp="+encodeParam(pUserRegister.getPassword());
		urlParameters+="&email="+encodeParam(pUserRegister.getEmail());
		if(pUserRegister.getNom().length()>0) {
			urlParameters+="&nom="+encodeParam(pUserRegister.getNom());
		}
		if(pUserRegister.getNomBateau().length()>0) {
			urlParameters+="&nomBateau="+encodeParam(pUserRegister.getNomBateau());
		}
		if(pUserRegister.getLongueurBateau().length()>0) {
			urlParameters+="&longueur="+encodeParam(pUserRegister.getLongueurBateau());
		}
		if(pUserRegister.getNomPort().length()>0) {
			urlParameters+="&port="+encodeParam(pUserRegister.getNomPort());
		}
		// Only the company code is null-checked before its length test, so it is the one optional
		// text field that may be absent.
		if (pUserRegister.getCodeCompany()!=null) {
			if(pUserRegister.getCodeCompany().length()>0) {
				urlParameters+="&codeCompany="+encodeParam(pUserRegister.getCodeCompany());
			}
		}
		
		if(pUserRegister.getDateNaissance()!=null) {
			// Dates are written as a four-digit year, two-digit month and two-digit day joined by
			// hyphens, using the device's default time zone because SimpleDateFormat uses it
			// unless told otherwise.
			SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd");
			urlParameters+="&birthdate="+mFormatter.format(pUserRegister.getDateNaissance());
		}
		// The boat-type and activity ids are appended as they are, without a positive check, so
		// both go out on every registration, zero included.
		urlParameters+="&idTypeBateau="+pUserRegister.getIdTypeBateau();
		
		urlParameters+="&idActivite="+pUserRegister.getIdActivite();
		
		DOAppPreferences mPreferences = new DOAppPreferences(pContext);
		
		String lang = mPreferences.language();
		
		// The language value skips encodeParam, so it must contain no '&' or '=' for the body to
		// stay parseable.
		urlParameters+="&lang="+lang;		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		// This token is passed bare, with no "Bearer " prefix, unlike the authenticated calls
		// further down; callHttpWithPostBody leaves out the Authorization header only when the
		// value is null.
		String responseString = callHttpWithPostBody(urlString, urlParameters, mAppPreferences.getVariable("access_token"));
		
		// callHttpWithPostBody returns an empty string rather than null when the request fails, so
		// that case reaches the JSON parse below, fails there, and ends in the catch that reports
		// failure.
		if (responseString!=null) {
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				boolean isSuccess = false;
				try {
					// A missing or non-boolean "success" key leaves isSuccess false, so an
					// unexpected reply shape reads as failure instead of throwing out of the
					// method.
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				mRetour.setResultDict(mJsonObject);
				mRetour.setSuccess(isSuccess);
				
				// Any access_token in the reply is stored whether or not registration succeeded;
				// when the key is absent the JSONException is printed and the previously stored
				// token stays.
				DOAppPreferences mPrefs = new DOAppPreferences(pContext);
				try {
					mPrefs.saveVariable("access_token",mJsonObject.getString("access_token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// The error code and field name sit under "data". Each lookup has its own try,
					// so a reply carrying only one of them still fills that one.
					mRetour.setCodeErreur(mJsonObject.getJSONObject("data").getString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					mRetour.setChamp(mJsonObject.getJSONObject("data").getString("champ"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
		
	}
	

	
	/**
	 * Checks an email and password by putting both into the URL path and sending a GET with no
	 * Authorization header. The raw reply, or a status message when there is none, is kept as the
	 * popup text for the user.
	 */
	public static DOResultFlux checkRegister(String email,String psw,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		// URLEncoder writes a space as "+", which in a path segment means a literal plus, so each
		// "+" is rewritten to %20. For "a b", encoding gives "a+b" and the replacement gives
		// "a%20b"; a real plus in the input was already encoded as %2B and is not touched.
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxCheckRegister+"/"+encodeParam(email).replace("+", "%20")+"/"+encodeParam(psw).replace("+", "%20");
		
		DOAppPreferences pAppPreferences = new DOAppPreferences(pContext);
		
		// The overload taking the result records the HTTP status. getInputStream throws for
		// statuses of 400 and above, so such replies come back null and only the status survives.
		String responseString = callHttp(urlString,null,mRetour);
		
		// Debug output like this is printed only when DOMainActivity.ISDEBUG is true.
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [checkRegister] response="+ responseString);
		if (responseString!=null) {
			
			// The raw reply is stored as the popup message before parsing, so even a body that is
			// not JSON can still be shown.
			mRetour.setMessagePopupUser(responseString);
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				mRetour.setResultDict(mJsonObject);
				mRetour.setSuccess(isSuccess);
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
		}else {
			// With no reply the message carries the recorded status, e.g. a 404 gives "no response
			// string 404".
			mRetour.setMessagePopupUser("no response string "+mRetour.getReponseCode());
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Older login path: posts login and psw to kUrlHost instead of the mooring host, without any
	 * Authorization header, and on success stores data.token through setToken rather than the
	 * access_token variable the other calls read.
	 */
	public static DOResultFlux userLoginOld(String login,String psw,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences pAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kUrlHost+DOWebServicesConstantes.kFluxConnexion;
		String urlParameters = new String();
		urlParameters+="&login="+encodeParam(login);
		urlParameters+="&psw="+encodeParam(psw);
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String responseString = callHttpWithPostBody(urlString, urlParameters, null);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				String error = null;
				try {
					error = mJsonObject.getString("error");
				} catch (JSONException e) {
				
				}
				
				// An "error" value of invalid_grant becomes code E009, so the caller can tell
				// rejected credentials apart from network or parse failures; any other reply is
				// taken as a successful login.
				if (error!=null&&error.equals("invalid_grant")) {
					mRetour.setSuccess(false);
					mRetour.setCodeErreur("E009");
					mRetour.setResultDict(mJsonObject);
				}else {
					// If "data" or its "token" is missing this throws, the outer catch reports
					// failure, and setSuccess(true) below is never reached.
					pAppPreferences.setToken(mJsonObject.getJSONObject("data").getString("token"));
					mRetour.setSuccess(true);
					mRetour.setResultDict(mJsonObject);
				}
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Password-grant token request. It sends a fixed client_secret and client_id=2 with
	 * grant_type=password and the user's credentials, and on success stores access_token and
	 * refresh_token. Later calls read access_token back for their Bearer header, and userToken
	 * repeats the same grant with stored credentials.
	 */
	public static DOResultFlux userLogin(String login,String psw,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences pAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxTokenMooring;
		// Only username and password change from call to call; the client fields and grant type
		// are the same every time, and userToken builds an identical body.
		String urlParameters = new String().concat("&client_secret=YOUR_CLIENT_SECRET");
		urlParameters+="&client_id=2";
		urlParameters+="&grant_type=password";
		urlParameters+="&username="+encodeParam(login);
		urlParameters+="&password="+encodeParam(psw);
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		// Passing the result lets callHttpWithPostBody record the HTTP status and append any
		// exception message to the popup text.
		String responseString = callHttpWithPostBody(urlString, urlParameters, null,mRetour);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				String error = null;
				try {
					error = mJsonObject.getString("error");
				} catch (JSONException e) {
				
				}
				
				// invalid_grant is the one error value handled; any other reply, even one with a
				// different error, takes the success branch and then fails only if its token keys
				// are missing.
				if (error!=null&&error.equals("invalid_grant")) {
					mRetour.setSuccess(false);
					mRetour.setCodeErreur("E009");
					mRetour.setResultDict(mJsonObject);
				}else {
					// access_token is saved before refresh_token is read, so a reply holding only
					// access_token stores it and then throws, and the call is reported as failed.
					pAppPreferences.saveVariable("access_token",mJsonObject.getString("access_token"));
					pAppPreferences.saveVariable("refresh_token",mJsonObject.getString("refresh_token"));
					mRetour.setSuccess(true);
					mRetour.setResultDict(mJsonObject);
				}
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the signed-in user's profile with a GET carrying the Bearer access token. The whole
	 * reply becomes the result dictionary, and data.code, when present, becomes the error code.
	 */
	public static DOResultFlux getProfil(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetProfil;
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		// callHttp returns null both when the request fails and for any status of 400 or more, so
		// either case lands in the failure branch below.
		String response = callHttp(urlString,"Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getProfil] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				try {
					// A successful reply may have no "code" under "data"; that JSONException is
					// only printed and does not change success.
					mRetour.setCodeErreur(mJsonObject.getJSONObject("data").getString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Updates the profile by POSTing to the same URL getProfil reads, with _method=PATCH in the
	 * body. Ids are sent only when positive and most strings only when non-null and non-empty, so
	 * a blank field is left out of the request. A profile with boat type 2, name "abc", invisible
	 * false, sex 1 and nothing else set produces
	 * "idTypeBateau=2&nom=abc&visible=1&sex=1&_method=PATCH".
	 */
	public static DOResultFlux saveProfil(DOProfil pProfil,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetProfil;
		
		
		String urlParameters = new String();
		if (pProfil.getTypeBateau()>0) {
			// Each optional pair ends with "&" and _method=PATCH is appended last with no
			// separator after it, so the body ends cleanly whichever optional fields were skipped.
			urlParameters+="idTypeBateau="+pProfil.getTypeBateau()+"&";
		}
		
		if (pProfil.getIdBateau()>0) {
			urlParameters+="idBateau="+pProfil.getIdBateau()+"&";
		}
		
		if (pProfil.getNom()!=null&&pProfil.getNom().length()>0) {
			urlParameters+="nom="+encodeParam(pProfil.getNom())+"&";
		}
		if (pProfil.getNomBateau()!=null&&pProfil.getNomBateau().length()>0) {
			urlParameters+="nomBateau="+encodeParam(pProfil.getNomBateau())+"&";
		}
		// visible is the inverse of the invisible flag: isInvisible() true sends visible=0, false
		// sends visible=1. sex has no guard and goes out on every save.
		urlParameters+="visible="+(pProfil.isInvisible()?"0":"1")+"&";
		urlParameters+="sex="+pProfil.getSex()+"&";
		if (pProfil.getEmail()!=null) {
			// String.valueOf turns values that are not strings, such as a numeric length, into
			// text before they are encoded.
			urlParameters+="email="+encodeParam(String.valueOf(pProfil.getEmail()))+"&";
		}
		if (pProfil.getLongueur()!=null) {
			urlParameters+="longueur="+encodeParam(String.valueOf(pProfil.getLongueur()))+"&";
		}
		if (pProfil.getBirthdate()!=null) {
			urlParameters+="birthdate="+encodeParam(String.valueOf(pProfil.getBirthdate()))+"&";
		}
		// Phone numbers of five characters or fewer are dropped: "12345" is skipped and "123456"
		// is sent.
		if (pProfil.getPhone()!=null&&pProfil.getPhone().length()>5) {
			urlParameters+="phone="+encodeParam(pProfil.getPhone())+"&";
		}
		if (pProfil.getPort()!=null&&pProfil.getPort().length()>0) {
			urlParameters+="port="+encodeParam(pProfil.getPort())+"&";
		}
		if (pProfil.getIdActivite()>0) {
			urlParameters+="idActivite="+pProfil.getIdActivite()+"&";
		}
		// The company code is sent only when the profile has one and preferences hold no company
		// yet, so once a company is stored locally later saves leave it out.
		if (pProfil.getCodeCompany()!=null&&pProfil.getCodeCompany().length()>0&&(mAppPreferences.getCompany()==null||mAppPreferences.getCompany().length()==0)) {
			urlParameters+="codeCompany="+encodeParam(pProfil.getCodeCompany())+"&";
		}
		
		
		urlParameters+="_method=PATCH";
		
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [saveProfil] params "+urlString +" "+ urlParameters);
		
		// The result is passed in so the HTTP status and any exception text reach the caller along
		// with the parsed reply.
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"),mRetour);
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [saveProfil] response="+ response);
		
		if (response!=null) {
			
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				try {
					mRetour.setCodeErreur(mJsonObject.getJSONObject("data").getString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					mRetour.setChamp(mJsonObject.getJSONObject("data").getString("champ"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Attaches a company code to the profile. The rest of the PATCH body is rebuilt from values
	 * cached in preferences rather than from a DOProfil, and visible=1 is sent on every call.
	 */
	public static DOResultFlux saveCodeCompagnie(String pCode,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSaveProfil;
		
		
		// Here _method=PATCH comes first and every pair, the last one included, ends with "&".
		String urlParameters = new String().concat("_method=PATCH&");
		
		
		urlParameters+="codeCompany="+encodeParam(pCode)+"&";
		urlParameters+="idTypeBateau="+mAppPreferences.getTypeBateau()+"&";
		urlParameters+="visible="+"1"+"&";
		// String.valueOf maps a null email to the text null, which encodeParam leaves unchanged,
		// so a missing cached email is sent as that word.
		urlParameters+="email="+encodeParam(String.valueOf(mAppPreferences.getEmail()))+"&";
		urlParameters+="idActivite="+mAppPreferences.getActivite()+"&";
		urlParameters+="idBateau="+mAppPreferences.getIdBateau()+"&";
		
		
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [saveCodeCompagnie] params "+urlString +" "+ urlParameters);
		
		// The three-argument form is used, so neither the status code nor exception text is
		// recorded in the result.
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [saveCodeCompagnie] response="+ response);
		
		if (response!=null) {
			
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				try {
					mRetour.setCodeErreur(mJsonObject.getJSONObject("data").getString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					mRetour.setChamp(mJsonObject.getJSONObject("data").getString("champ"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reports one live position for a boat. Coordinates and heading are appended with Java's
	 * double formatting, speed is cut to an int, and the timestamp comes from the device clock at
	 * the moment of the call rather than from the caller.
	 */
	public static DOResultFlux savePosition(double pLatitude, double pLongitude, int pIdBoat, double pCap, double pVitesse, Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSaveLocation;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String urlParameters = new String().concat("_method=PATCH&");
		
		
		urlParameters+="idBateau="+pIdBoat+"&";
		// Concatenating a double uses Double.toString, so 43.5 gives "43.5", while very small
		// magnitudes switch to exponent form such as 1.0E-4.
		urlParameters+="lat="+pLatitude+"&";
		urlParameters+="longi="+pLongitude+"&";
		urlParameters+="cap="+pCap+"&";
		// The cast truncates toward zero: 7.9 sends 7 and -0.5 sends 0.
		urlParameters+="speed="+(int)pVitesse+"&";
		// The timestamp is formatted in the device's default time zone as year-month-day and then
		// hours, minutes and seconds on a 24-hour clock.
		urlParameters+="datepos="+sdf.format(new Date());
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [savePosition] params "+urlString +" "+ urlParameters);
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [savePosition] response="+ response);
		
		if (response!=null) {
			
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Creates a spot through a multipart POST so photos can travel with the form fields. Both the
	 * Bearer header and a "token" form field from getToken are sent. Each file becomes one
	 * "images[]" part, and the reply is kept raw with setReponse as well as parsed.
	 */
	public static DOResultFlux addSpot(DOAddPost pAddPost,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxAddSpot;
		
		
		
		try {
			DOWebServicesMultipartUtility multipart = new DOWebServicesMultipartUtility(urlString, "utf-8","POST","Bearer "+mAppPreferences.getVariable("access_token"));
			
			// getToken is the value userLoginOld stores, which differs from the access_token used
			// in the header.
			multipart.addFormField("token",mAppPreferences.getToken());
			multipart.addFormField("lat",String.valueOf(pAddPost.getLatitude()));
			multipart.addFormField("longi",String.valueOf(pAddPost.getLongitude()));
			multipart.addFormField("titre",pAddPost.getNom());
			// The message field is left out when it is null or empty; the outer if keeps length()
			// from running on null.
			if (pAddPost.getMessage()!=null)
			if (pAddPost.getMessage().length()>0)
			multipart.addFormField("message",pAddPost.getMessage());
			multipart.addFormField("note",String.valueOf(pAddPost.getNote()));
			multipart.addFormField("partager",pAddPost.isPartager()?"1":"0");
			multipart.addFormField("idSousTypeSpot",String.valueOf(pAddPost.getIdSousTypeSpot()));
			multipart.addFormField("idTypeSpot",String.valueOf(pAddPost.getIdTypeSpot()));
			
			// The validity index picks a duration in days: 0→1, 1→3, 2→7, 3→30, 4→90 and 5→-1, the
			// same mapping activateSpot uses; any other index sends no duration field.
			if (pAddPost.getValidite()==0)multipart.addFormField("duration","1");
			else if (pAddPost.getValidite()==1)multipart.addFormField("duration","3");
			else if (pAddPost.getValidite()==2)multipart.addFormField("duration","7");
			else if (pAddPost.getValidite()==3)multipart.addFormField("duration","30");
			else if (pAddPost.getValidite()==4)multipart.addFormField("duration","90");
			else if (pAddPost.getValidite()==5)multipart.addFormField("duration","-1");
			
			
			
			// getArrayOfFiles must not return null because the for-each dereferences it; an empty
			// list sends no image parts.
			for (File mLocalFile : pAddPost.getArrayOfFiles()) {
				multipart.addFilePart("images[]", mLocalFile);
			}
			// finish sends the whole request and returns the reply body.
			String response =multipart.finish();
			
			mRetour.setReponse(response);
			
			if (response!=null) {
				
				
				JSONObject mJsonObject;
				try {
					mJsonObject = new JSONObject(response);
					boolean isSuccess = false;
					try {
						isSuccess = mJsonObject.getBoolean("success");
					} catch (JSONException e) {
						
					}
					
					mRetour.setSuccess(isSuccess);
					mRetour.setResultDict(mJsonObject);
					
					try {
						mRetour.setCodeErreur(mJsonObject.getJSONObject("data").getString("code"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						mRetour.setChamp(mJsonObject.getJSONObject("data").getString("champ"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
				} catch (JSONException e) {
					mRetour.setSuccess(false);
					e.printStackTrace();
				}
				
			}else {
				mRetour.setSuccess(false);
			}
			
			
		}catch (IOException e) {
			// An IOException while building or sending skips every setSuccess call, so the
			// returned result keeps its initial state with no reply attached.
			e.printStackTrace();
		}
		
		
		return mRetour;
	}
	
	/**
	 * Deletes a spot whose id is appended to the URL; the body's _method=delete is lowercase,
	 * unlike the uppercase DELETE the other calls send.
	 */
	public static DOResultFlux deleteSpot(int pIdSpot,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxDeleteSpot + pIdSpot;
		
		String urlParameters = new String().concat("_method=delete");
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if (response!=null) {
			
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		return mRetour;
	}
	
	//BOAT
	
	public static DOResultFlux ancrer(DOBoat pBoat,Context pContext) {
		// Records a new anchorage at the boat's position with its seabed id. On success,
		// anchorage.id from the reply is saved as idAnchor, which modifierAncrer, desancrer, and
		// the entangling, alert and distance updates append to their URLs, so this call or
		// getAnchor must succeed before those.
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxAddBoatAnchorage;
		
		String urlParameters = new String();
		// Latitude and longitude go through Double.toString, and the final pair keeps its trailing
		// "&".
		urlParameters+="lat="+pBoat.getLatitude()+"&";
		urlParameters+="longi="+pBoat.getLongitude()+"&";
		urlParameters+="idFond="+pBoat.getIdFond()+"&";
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				if (isSuccess) {
					// If success is true but "anchorage" or its "id" is missing, this throws, the
					// outer catch reports failure, and idAnchor keeps its previous value.
					mAppPreferences.saveVariable("idAnchor",mJsonObject.getJSONObject("anchorage").getInt("id")+"");
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Moves the stored anchorage: idAnchor from preferences is appended to the URL, and the new
	 * position and seabed id go in a PATCH-override body.
	 */
	public static DOResultFlux modifierAncrer(DOBoat pBoat,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		// Whatever getVariable returns for idAnchor is concatenated as it is, so this call relies
		// on ancrer or getAnchor having stored it.
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUpdateBoatAnchorage + mAppPreferences.getVariable("idAnchor");
		
		String urlParameters = new String();
		urlParameters+="lat="+pBoat.getLatitude()+"&";
		urlParameters+="longi="+pBoat.getLongitude()+"&";
		urlParameters+="_method=PATCH&";
		urlParameters+="idFond="+pBoat.getIdFond()+"&";
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM modifierAncrer response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Lifts the anchorage named by the stored idAnchor by POSTing _method=DELETE to its URL.
	 * idAnchor is not cleared here, so it keeps naming this anchorage until ancrer or getAnchor
	 * overwrite it.
	 */
	public static DOResultFlux desancrer(DOBoat pBoat,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUndockBoat+mAppPreferences.getVariable("idAnchor");
		
		String urlParameters = new String().concat("_method=DELETE");
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [desancrer] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	// ALERT
	
	public static DOResultFlux updateTimeUser(Context pContext) {
		// Sends the usage time held in preferences (timeUsed) as a PATCH override; the value is
		// appended unencoded with a trailing "&".
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUpgradeTimeLevelUser;
		
		String urlParameters = new String().concat("_method=PATCH&");
		
		urlParameters+="time="+mAppPreferences.timeUsed()+"&";
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [updateTimeUser] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Switches the entangling alert of the stored anchorage on or off by sending emmelage=1 or
	 * emmelage=0.
	 */
	public static DOResultFlux updateEntanglingActive(Context pContext, boolean pActive) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUpdateEntanglingActive+mAppPreferences.getVariable("idAnchor");
		
		String urlParameters = new String().concat("_method=PATCH&");
		
		// This is the final pair, so the body ends without a trailing "&".
		urlParameters+="emmelage="+(pActive?"1":"0");
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [updateEntanglingActive] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Sets the mail alert of the stored anchorage: mailAlert is 1 or 0, and the encoded address
	 * goes out even when the alert is turned off, with a null address sent as the text null.
	 */
	public static DOResultFlux setMailAlert(Context pContext,boolean pActivate,String pMail) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSetMailAlert+mAppPreferences.getVariable("idAnchor");
		
		String urlParameters = new String();
		
		urlParameters+="mailAlert="+(pActivate?"1":"0")+"&";
		urlParameters+="email="+encodeParam(pMail);
		
		// The override is appended after the email with a leading "&", since the email pair has no
		// trailing separator.
		urlParameters+="&_method=PATCH";
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [setMailAlert] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Same shape as setMailAlert for text messages: smsAlert is 1 or 0 and the encoded phone
	 * number follows, with null sent as the text null.
	 */
	public static DOResultFlux setSmsAlert(Context pContext,boolean pActivate,String pPhone) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSetSMSAlert+mAppPreferences.getVariable("idAnchor");
		
		String urlParameters = new String();
		
		urlParameters+="smsAlert="+(pActivate?"1":"0")+"&";
		urlParameters+="phone="+encodeParam(pPhone);
		
		urlParameters+="&_method=PATCH";
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [setSmsAlert] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Triggers the skid alert with an authenticated GET that carries no parameters.
	 */
	public static DOResultFlux sendSkidAlert(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSendSkidAlert;
		
		String urlParameters = new String();
		
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [sendSkidAlert] params "+urlString);
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [sendSkidAlert] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Pushes the skid distance stored in preferences (getDistanceDerapage) for the stored
	 * anchorage.
	 */
	public static DOResultFlux updateDerapageDistance(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUpdateSkidDistance+mAppPreferences.getVariable("idAnchor");
		
		String urlParameters = new String().concat("_method=PATCH");
		// The body reads "_method=PATCH&derapage=<distance>&"; the distance is appended unencoded,
		// so its text form must hold no '&' or '='.
		urlParameters+="&derapage="+mAppPreferences.getDistanceDerapage()+"&";
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [updateDerapageDistance] params "+urlString +" "+ urlParameters);
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [updateDerapageDistance] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Same as updateDerapageDistance but for the collision distance from preferences, sent as
	 * collision=<value> with the PATCH override first.
	 */
	public static DOResultFlux updateCollisionDistance(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUpdateCollisionDistance+mAppPreferences.getVariable("idAnchor");
		
		String urlParameters = new String().concat("_method=PATCH&");
		
		urlParameters+="collision="+mAppPreferences.getDistanceCollision()+"&";
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [updateCollisionDistance] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	//INTERROGATION
	
	public static DOResultFlux getAnchor(DOBoat pBoat,Context pContext) {
		// Fetches the user's current anchorage with an authenticated GET. On success data.id is
		// saved as idAnchor, so the anchor-update and alert calls can address it without a new
		// ancrer call.
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetBoatAnchorage;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAnchor] params "+urlString);
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAnchor] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				if (isSuccess) {
					// A success reply without data.id throws here, which the outer catch turns
					// into failure while idAnchor keeps its old value.
					mAppPreferences.saveVariable("idAnchor",mJsonObject.getJSONObject("data").getInt("id") + "");
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the collision alert state with an authenticated GET; success comes from the reply's
	 * "success" key.
	 */
	public static DOResultFlux getCollisionAlert(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetCollisionAlert;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getCollisionAlert] url "+urlString);
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getCollisionAlert] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the alert types with an authenticated GET and returns the reply dictionary with its
	 * success flag.
	 */
	public static DOResultFlux getTypeAlert(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetTypeAlert;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getTypeAlert] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the skid distance stored on the server; updateDerapageDistance writes the local value
	 * the other way.
	 */
	public static DOResultFlux getDerapagedDistance(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetSkidDistance;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getDerapagedDistance] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the collision distance stored on the server; updateCollisionDistance sends the local
	 * value the other way.
	 */
	public static DOResultFlux getCollisionDistance(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetCollisionDistance;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getCollisionDistance] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	//SOS
	
	public static DOResultFlux getMySOS(Context pContext) {
		// Reads the user's own SOS entries with an authenticated GET; the reply dictionary and its
		// "success" key are returned.
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetMySOS;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getMySOS] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Fetches SOS entries from kFluxGetSOSAround with an authenticated GET and returns the parsed
	 * reply with its success flag.
	 */
	public static DOResultFlux getSOSAround(Context pContext,double pLatitude, double pLongitude) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetSOSAround;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Ends the user's SOS by POSTing _method=DELETE to the fixed stop URL.
	 */
	public static DOResultFlux stopSOS(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxStopSOS;
		
		String urlParameters = new String().concat("_method=DELETE");
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [stopSOS] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Raises an SOS at the given position. Coordinates go through Double.toString, message and
	 * phone are encoded (null becomes the text null), and every pair ends with "&".
	 */
	public static DOResultFlux addSOS(Context pContext,double pLatitude, double pLongitude, String pMsg, String pPhone) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxAddSOS;
		
		String urlParameters = new String();
		urlParameters+="lat="+pLatitude+"&";
		urlParameters+="longi="+pLongitude+"&";
		urlParameters+="message="+encodeParam(pMsg)+"&";
		urlParameters+="phone="+encodeParam(pPhone)+"&";
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [addSOS] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	//NIVEAU
	
	public static DOResultFlux getLevelInfo(Context pContext) {
		// Reads the user's level information with an authenticated GET; success comes from the
		// reply's "success" key.
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetLevelUser ;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	
	
	/**
	 * Downloads the full port list in the app language. Unlike the calls above, success is true
	 * for any reply that parses as a JSON object; no "success" key is read.
	 */
	public static DOResultFlux getPorts(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetPorts;
		
		// The language code is added as the first query parameter, so kFluxGetPorts must carry no
		// query of its own.
		urlString+="?lang="+mAppPreferences.language();
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM TEST PORTS urlString "+ urlString);
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM TEST PORTS response="+response);
		
		if (response != null) {
			JSONObject jo = null;
			try {
				jo = new JSONObject(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(jo);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;	
	}
	
	
		/**
		 * Same pattern as getPorts for the kFluxGetPlongees list in the stored language; any
		 * parseable JSON object counts as success.
		 */
		public static DOResultFlux getPlongees(Context pContext) {
			DOResultFlux mRetour = new DOResultFlux();
			DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
			
			String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetPlongees;
			
			urlString+="?lang="+mAppPreferences.language();
			
			if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getPlongees urlString "+ urlString);
			
			String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
			
			if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getPlongees response="+response);
			
			if (response != null) {
				JSONObject jo = null;
				try {
					jo = new JSONObject(response);
					
					mRetour.setSuccess(true);
					mRetour.setResultDict(jo);
					
				} catch (JSONException e) {
					mRetour.setSuccess(false);
					e.printStackTrace();
				}
				
			}else {
				mRetour.setSuccess(false);
			}
			return mRetour;	
		}
	
	
	/**
	 * Same request as getPorts with the stored timestamp_ports added as the date parameter. The
	 * whole URL is passed through DOUtils.stringByAddingPercentEscapesUsingEncoding because the
	 * timestamp is inserted without encodeParam.
	 */
	public static DOResultFlux updatePorts(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetPorts;
		
		urlString+="?lang="+mAppPreferences.language();
		
		urlString+="&date="+mAppPreferences.getVariable("timestamp_ports");
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM TEST PORTS urlString "+ urlString);
		
		String response = callHttp(DOUtils.stringByAddingPercentEscapesUsingEncoding(urlString),"Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM TEST PORTS response="+response);
		
		if (response != null) {
			JSONObject jo = null;
			try {
				jo = new JSONObject(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(jo);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;	
	}
	
	
		/**
		 * Same pattern as updatePorts, but on kFluxUpdatePlongees with the stored
		 * timestamp_plongees as the date parameter.
		 */
		public static DOResultFlux updatePlongees(Context pContext) {
			DOResultFlux mRetour = new DOResultFlux();
			DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
			
			String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUpdatePlongees;
			
			urlString+="?lang="+mAppPreferences.language();
			
			urlString+="&date="+mAppPreferences.getVariable("timestamp_plongees");
			
			if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM updatePlongees urlString "+ urlString);
			
			String response = callHttp(DOUtils.stringByAddingPercentEscapesUsingEncoding(urlString),"Bearer "+mAppPreferences.getVariable("access_token"));
			
			if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM updatePlongees response="+response);
			
			if (response != null) {
				JSONObject jo = null;
				try {
					jo = new JSONObject(response);
					
					mRetour.setSuccess(true);
					mRetour.setResultDict(jo);
					
				} catch (JSONException e) {
					mRetour.setSuccess(false);
					e.printStackTrace();
				}
				
			}else {
				mRetour.setSuccess(false);
			}
			return mRetour;	
		}
	
	
	
		//SPOT
	
	public static DOResultFlux getAllSpots(Context pContext) {
		// Lists the user's spots and puts the reply's "data" array into resultsArray. success is
		// set to true before the array is read, so a reply without "data" throws and the catch
		// resets it to false.
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetAllSpotUser;
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM refreshToken [getAllSpots] response="+ responseString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				mRetour.setSuccess(true);
				
				JSONArray mDataArray = mJsonObject.getJSONArray("data");

				mRetour.setResultsArray(mDataArray);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Requests spots inside a latitude/longitude box. The four bounds are appended straight onto
	 * kFluxGetSpotsAround with no '?', so that constant must already end with the query separator,
	 * and each bound goes through Double.toString.
	 */
	public static DOResultFlux getSpotsAround(Context pContext, double pLatMin, double pLatMax, double pLongiMin, double pLongiMax) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetSpotsAround;
		
		urlString+="lat_min="+pLatMin+"&";
		urlString+="lat_max="+pLatMax+"&";
		urlString+="lng_min="+pLongiMin+"&";
		urlString+="lng_max="+pLongiMax+"";
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getSpotsAround] urlString "+ urlString +" responseString="+responseString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);

				// Here the array is read before success is set, so a reply without "data" never
				// marks success.
				JSONArray mDataArray = mJsonObject.getJSONArray("data");
				
				mRetour.setSuccess(true);
				
				mRetour.setResultsArray(mDataArray);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Lists boats from the reply's "boats" array rather than "data"; a reply without that key is a
	 * failure.
	 */
	public static DOResultFlux getAllBoats(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetAllBoats;
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAllBoats] urlString "+ urlString);
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAllBoats] response="+ responseString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);

				JSONArray mDataArray = mJsonObject.getJSONArray("boats");
				
				
				mRetour.setSuccess(true);
				
				mRetour.setResultsArray(mDataArray);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Sends a description of each DOCarte and reads back a "data" array. The maps field holds a
	 * JSON object keyed by position rather than a JSON array: two entries give
	 * {"0":{...},"1":{...}}, and an empty list gives {}.
	 */
	public static DOResultFlux checkMapUser(Context pContext,ArrayList<DOCarte> pDatas) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxCheckMapsUser;
		
		
		String mDataString = new String();
		mDataString+="_method=PATCH&";
		
		mDataString+="maps=";
		JSONObject mArrayJson = new JSONObject();
		int i = 0;
		// Each put has its own try, so a value JSONObject rejects drops just that key and the rest
		// of the entry is still sent.
		for (DOCarte mCarte : pDatas) {
			JSONObject mSpotJson = new JSONObject();
			try {
				mSpotJson.put("nom", mCarte.getNom());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				mSpotJson.put("dateTime", mCarte.getDate());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// The corners used are: latMin from the south-east corner, latMax and longiMax
				// from the north-east corner, longiMin from the north-west corner. A null bounds
				// or corner throws a NullPointerException, which these catches do not handle.
				mSpotJson.put("latMin",	mCarte.getBounds().getSouthEast().getLatitude());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				mSpotJson.put("latMax",	mCarte.getBounds().getNorthEast().getLatitude());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				mSpotJson.put("longiMin",	mCarte.getBounds().getNorthWest().getLongitude());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				mSpotJson.put("longiMax",	mCarte.getBounds().getNorthEast().getLongitude());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				mArrayJson.put(i+"", mSpotJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			i++;
		}
		// Encoding the JSON text keeps its quotes, braces and any '&' from breaking the form body.
		mDataString += encodeParam(mArrayJson.toString());
		
		
		String response = callHttpWithPostBody(urlString, mDataString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [checkMapUser] response="+ response);
		

		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				mRetour.setSuccess(true);
				
				mRetour.setResultsArray(mJsonObject.getJSONArray("data"));
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Flags a spot by POSTing to "<id>/report" with an empty message, idType=1 and a PATCH
	 * override.
	 */
	public static DOResultFlux reportSpot(int pIdSpot,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxReportSpot+pIdSpot+"/report";
		
		String arguments = new String().concat("message=&");
		arguments+="idType=1&";
		
		// The override is joined on here, so the body is "message=&idType=1&_method=PATCH".
		String response = callHttpWithPostBody(urlString, arguments+"_method=PATCH","Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [reportSpot] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);

				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Sends a chat message. conversation_id is included only when positive, so (msg, 0, 12, 1)
	 * produces "receiver_id=12&message=<encoded>&type_destinataire=1", while a positive id adds
	 * conversation_id between the receiver and the message.
	 */
	public static DOResultFlux sendUserMessage(String pMessage,int pIdConversation, int pIdReceiver, int pTypeReceiver,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSendUserMessage;
		
		
		String urlParameters = new String();
		urlParameters+="receiver_id="+pIdReceiver+"&";
		
		if (pIdConversation>0) {
			urlParameters+="conversation_id="+pIdConversation+"&";
		}
		
		urlParameters+="message="+encodeParam(pMessage)+"&";
		
		urlParameters+="type_destinataire="+pTypeReceiver;
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [sendUserMessage] params "+urlString+" "+urlParameters);
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [sendUserMessage] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);

				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Deletes one message whose id is appended to the URL, using a DELETE override in the body.
	 */
	public static DOResultFlux removeUserMessage(int pIdMessage,int pIdConversation,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxRemoveUserMessage+pIdMessage;
		
		
		String urlParameters = new String().concat("_method=DELETE");
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);

				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Deletes a conversation; its id goes both into the URL and into the body as conversation_id,
	 * after the DELETE override.
	 */
	public static DOResultFlux removeUserConversation(int pIdConversation,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxRemoveUserConversation+pIdConversation;
		
		String urlParameters = new String().concat("_method=DELETE");
		
		urlParameters+="&conversation_id="+pIdConversation;
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);

				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Lists the user's conversations with an authenticated GET; the reply dictionary and its
	 * success flag are returned.
	 */
	public static DOResultFlux getAllConversations(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetAllMyConversations;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAllConversations] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				DOAppPreferences mPreferences = new DOAppPreferences(pContext);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the unread-message information with an authenticated GET and returns the reply
	 * dictionary.
	 */
	public static DOResultFlux getMessagesNonLus(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxMessageNonLus;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getMessagesNonLus] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the messages of one conversation whose id is appended to the URL; success comes from
	 * the reply's "success" key.
	 */
	public static DOResultFlux getConversationMessages(Context pContext, int pIdConversation) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetConversationMessages+pIdConversation;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		

		
		if(response!=null) {
			
			JSONObject data = null;
			try {
				data = new JSONObject(response);
				
				
				boolean isSuccess = false;
				try {
					isSuccess = data.getBoolean("success");
				} catch (JSONException e) {
					
				}
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(data);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
	}
	
	/**
	 * Requests a password reset for an email with a PATCH override, still attaching the stored
	 * access token. Unlike the other calls, the error code comes from the top-level "error" key,
	 * while the field name is read from data.champ.
	 */
	public static DOResultFlux resetPassword(String pEmail,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		String url = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxResetPassword;
		String urlParameters = new String();
		urlParameters+="email="+encodeParam(pEmail)+"&";
		urlParameters+="_method=PATCH";
		
		DOAppPreferences mPreferences = new DOAppPreferences(pContext);
		
		// The result is passed in so the status code and any exception text are recorded.
		String response = callHttpWithPostBody(url, urlParameters, "Bearer "+mPreferences.getVariable("access_token"),mRetour);
		
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [resetPassword] response="+response);
		
		if (response!=null) {
			JSONObject data = null;
			try {
				data = new JSONObject(response);
				
				boolean isSuccess = false;
				try {
					isSuccess = data.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				
				mRetour.setResultDict(data);
				try {
					mRetour.setCodeErreur(data.getString("error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					mRetour.setChamp(data.getJSONObject("data").getString("champ"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		return mRetour;
		
	}
	
	/**
	 * Sends only the new password. Its pair already ends in "&" and the override is joined with
	 * another "&", so the body reads "psw=<encoded>&&_method=PATCH" with an empty pair in the
	 * middle.
	 */
	public static DOResultFlux changePassword(String pNewPassword,String pOldPassword,String pEmail,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxChangePassword;
		
		String urlParameters = new String();
		urlParameters+="psw="+encodeParam(pNewPassword)+"&";
		
		String response = callHttpWithPostBody(urlString, urlParameters+"&_method=PATCH", "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM changePassword responseString "+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
	}
	
	/**
	 * Changes the server-side language with a PATCH override; the code is encoded and the body
	 * ends with "&".
	 */
	public static DOResultFlux changeLang(String pLang,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxChangeLang;
		
		String urlParameters = new String().concat("_method=PATCH");
		urlParameters+="&lang="+encodeParam(pLang)+"&";
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [changeLang] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
	}
	
	/**
	 * Reads the entangling alert with an authenticated GET. Any reply that parses as a JSON object
	 * counts as success, whatever its contents.
	 */
	public static DOResultFlux getEntanglingAlert(Context pContext) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetEntanglingAlert;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getEntanglingAlert] response="+response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
		
		
	}
	
	/**
	 * Reads whether entangling is active; as in getEntanglingAlert, any parseable JSON object
	 * counts as success.
	 */
	public static DOResultFlux getEntanglingActive(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetEntanglingActive;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the bathymetry reference list with an authenticated GET; any parseable JSON object
	 * counts as success.
	 */
	public static DOResultFlux getRefBathy(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetRefBathy;
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getRefBathy] urlString "+urlString);
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getRefBathy] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;		
	}
	
	/**
	 * pUrl is a path relative to kFluxHostMooring. It is fetched through callHttpPass, which
	 * authenticates through the default Authenticator instead of the Bearer token.
	 */
	public static DOResultFlux getRefBathyDetail(Context pContext,String pUrl) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+pUrl;
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getRefBathyDetail] urlString "+urlString);
		
		String response = callHttpPass(urlString, pContext, mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getRefBathyDetail] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;		
	}
	
	/**
	 * Reads the reference list at kFluxGetRefShom; any parseable JSON object counts as success.
	 */
	public static DOResultFlux getRefShom(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetRefShom;
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getRefShom] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;		
	}
	
	/**
	 * Uploads a batch of recorded positions as one hand-built JSON array in the boatPositions
	 * field. A negative speed or heading is raised to 0 on the caller's own DOPosition objects, so
	 * the list passed in is changed by this call.
	 */
	public static DOResultFlux addBoatPositions(ArrayList<DOPosition> pPositions,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSaveLocationHistory;
		
		
		String mDataString = new String().concat("boatPositions=[") ;
		int mIndex = 0;
		for (DOPosition posa : pPositions) {
			
			// Clamping happens before the text is built, so the server never receives a negative
			// speed or heading, e.g. speed -1.5 goes out as "0.0".
			if (posa.getSpeed()<0.0) {
				posa.setSpeed(0.0);
			}
			if (posa.getCap()<0) {
				posa.setCap(0);
			}
			// The first element is written without a leading comma and the rest with one, so two
			// positions give boatPositions=[{...},{...}] and an empty list gives boatPositions=[].
			// Every value is wrapped in quotes, so numbers reach the server as JSON strings.
			if (mIndex==0) {
				mDataString+="{\"lat\":\""+posa.getLatitude()+"\",\"longi\":\""+posa.getLongitude()+"\",\"idBateau\":\""+posa.getIdBoat()+"\",\"datepos\":\""+posa.getDate()+"\",\"cap\":\""+posa.getCap()+"\",\"speed\":\""+posa.getSpeed()+"\"}";
			}else {
				mDataString+=",{\"lat\":\""+posa.getLatitude()+"\",\"longi\":\""+posa.getLongitude()+"\",\"idBateau\":\""+posa.getIdBoat()+"\",\"datepos\":\""+posa.getDate()+"\",\"cap\":\""+posa.getCap()+"\",\"speed\":\""+posa.getSpeed()+"\"}";
			}
			
			mIndex++;
		}
		mDataString+="]";
		
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [addBoatPositions] params "+urlString+" "+mDataString);
		
		// The array text goes into the body without encodeParam, so its quotes, braces and any
		// date characters are written as they are.
		String response = callHttpWithPostBody(urlString, mDataString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [addBoatPositions] response="+ response);
		
		if (response!=null) {
			
			JSONObject data = null;
			try {
				data = new JSONObject(response);
			
				boolean isSuccess = false;
				try {
					isSuccess = data.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				
				mRetour.setResultDict(data);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
	}
	
	/**
	 * Shows or hides a spot by sending partager=1 or partager=0 with a PATCH override to the URL
	 * ending in the spot id.
	 */
	public static DOResultFlux visibleSpot(int pIdSpot, boolean pVisible,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxVisibleSpot+pIdSpot;
		
		String arguments = new String();
		arguments+="partager="+(pVisible?"1":"0")+"&";
		
		arguments+="_method="+("PATCH");
		
		String responseString = callHttpWithPostBody(urlString, arguments,"Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [visibleSpot] response="+ responseString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reactivates a spot with a PATCH override. An index outside 0 to 5 adds no duration, leaving
	 * the body as "_method=PATCH&" alone.
	 */
	public static DOResultFlux activateSpot(int pIdSpot, int pDuration,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxActiveSpot+pIdSpot;
		
		String arguments = new String().concat("_method=PATCH&");
		
		// Maps the duration index to a number of days (-1 means unlimited)
		if (pDuration==0)arguments+="duration=1&";
		else if (pDuration==1)arguments+="duration=3&";
		else if (pDuration==2)arguments+="duration=7&";
		else if (pDuration==3)arguments+="duration=30&";
		else if (pDuration==4)arguments+="duration=90&";
		else if (pDuration==5)arguments+="duration=-1&";
		
		String responseString = callHttpWithPostBody(urlString, arguments,"Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [activateSpot] response="+ responseString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * POSTs to "<id>/like" with an empty body; since the body is empty, callHttpWithPostBody
	 * writes nothing and the request goes out with no content.
	 */
	public static DOResultFlux likeSpot(int pIdSpot,boolean pEstLike,Context pContext) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxLikeSpot+pIdSpot+"/like";
		
		String arguments = new String();
		
		String reponse = callHttpWithPostBody(urlString, arguments,"Bearer "+mAppPreferences.getVariable("access_token"));
		if (reponse!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(reponse);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
	}
	
	/**
	 * Reads the comments of a spot from "<id>/comments" and returns the reply's "data" array; a
	 * reply without it is a failure.
	 */
	public static DOResultFlux getCommentairesForSpot(Context pContext, int pIdSpot) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetSpotComments+pIdSpot+"/comments";
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		

		
		if(response!=null) {
			
			JSONObject data = null;
			try {
				data = new JSONObject(response);
				
				
				mRetour.setSuccess(true);
	
				mRetour.setResultsArray(data.getJSONArray("data"));

				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
	}
	
	/**
	 * Reads the file information at kFluxGetAISFile; any parseable JSON object counts as success.
	 */
	public static DOResultFlux getAISFile(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetAISFile;
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAISFile] urlString "+urlString);
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAISFile] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;		
	}
	
	/**
	 * Fetches pUrl exactly as given, with no host prefix, through callHttpPass; the reply must be
	 * a top-level JSON array or the call fails.
	 */
	public static DOResultFlux getContentAISFile(Context pContext,String pUrl) {
		DOResultFlux mRetour = new DOResultFlux();
		
		String urlString = pUrl;
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String response = callHttpPass(urlString, pContext, mAppPreferences.getVariable("access_token"));
		
		if(response!=null) {
			
			JSONArray data = null;
			try {
				data = new JSONArray(response);
				
				
				mRetour.setSuccess(true);
				mRetour.setResultsArray(data);
				

				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
	}
	
	/**
	 * Same as getContentAISFile, but the reply must be a top-level JSON object, which goes into
	 * the result dictionary.
	 */
	public static DOResultFlux getContentShomFile(Context pContext,String pUrl) {
		DOResultFlux mRetour = new DOResultFlux();
		
		String urlString = pUrl;
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String response = callHttpPass(urlString, pContext, mAppPreferences.getVariable("access_token"));
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getContentShomFile] response="+ response);
		
		if(response!=null) {
			
			JSONObject data = null;
			try {
				data = new JSONObject(response);
				
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(data);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
	}
	
	/**
	 * Adds a comment to a post by POSTing the encoded message to "<id>/comment".
	 */
	public static DOResultFlux addSpotComment(Context pContext, int pIdPost, String pMessage) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxAddSpotComment+pIdPost+"/comment";
		
		String urlParameters = new String();
		urlParameters+="message="+encodeParam(pMessage);
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [addSpotComment] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
	}
	
	/**
	 * Deletes a comment whose id is appended to the URL, using a DELETE override.
	 */
	public static DOResultFlux deleteSpotComment(Context pContext, int pIdComment, int pIdPost) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxDeleteSpotComment+pIdComment;
		
		String mDataString = new String().concat("_method=DELETE");

		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [deleteSpotComment] params "+urlString+" "+mDataString);
		
		
		String response = callHttpWithPostBody(urlString, mDataString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [deleteSpotComment] response="+ response);
		
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
		
	}
	
	/**
	 * Flags a comment whose id is appended to the URL with a bare PATCH override; this call prints
	 * its parameters and reply whatever the debug flag is.
	 */
	public static DOResultFlux reportComment(Context pContext, int pIdComment, int pIdPost) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxReportComment+pIdComment;
		
		String mDataString = new String().concat("_method=PATCH");

		
		System.out.println("LOGCLEM [reportComment] params "+urlString+" "+mDataString);
		
		
		String response = callHttpWithPostBody(urlString, mDataString, "Bearer "+mAppPreferences.getVariable("access_token"));
		System.out.println("LOGCLEM [reportComment] response="+ response);
		
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
		
	}
	
	/**
	 * Sends a membership token to the server, encoded, together with source=android.
	 */
	public static DOResultFlux setMembership(String token,Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSetMembership;
		DOAppPreferences mPreferences =new DOAppPreferences(pContext);
		
		String urlParameters = new String();
		urlParameters+="&token="+encodeParam(token);
		urlParameters+="&source="+"android";
		
		

		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [setMembership] params "+urlString+" "+urlParameters);
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [setMembership] response="+ response);
		
		if (response!=null) {
			
			JSONObject data = null;
			try {
				data = new JSONObject(response);
				
				boolean isSuccess = false;
				try {
					isSuccess = data.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(data);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
				
			}
				
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}

	/**
	 * Success here means membership: it is set to the boolean at "data", so a missing or
	 * non-boolean "data" gives false even though the request itself worked.
	 */
	public static DOResultFlux getMembership(Context pContext) {
		
		DOResultFlux mRetour = new DOResultFlux();
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetMembership;
		
		
		DOAppPreferences mPreferences =new DOAppPreferences(pContext);
		
		String urlParameters = new String();
		
		String response = callHttp(urlString, "Bearer "+mPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM mSubscribedToABO response="+response);
		
		if (response != null) {
			
			JSONObject jo = null;
			try {
				jo = new JSONObject(response);
				
				// This first value is overwritten by setSuccess(isMember) below once the JSON
				// parses.
				mRetour.setSuccess(true);
				boolean isMember = false;
				try {
					isMember = jo.getBoolean("data");
				} catch (JSONException e) {
					
				}
				
				mRetour.setSuccess(isMember);
				mRetour.setResultDict(jo);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads weather data and returns the reply's "route" array; a reply without that key is a
	 * failure.
	 */
	public static DOResultFlux getMeteo(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetWeather;
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getMeteo] response="+ responseString+" url="+urlString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				mRetour.setSuccess(true);
				
				mRetour.setResultsArray(mJsonObject.getJSONArray("route"));
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
		
		
	}
	
	/**
	 * Reads anchorage spots and, like getMeteo, returns the "route" array of the reply.
	 */
	public static DOResultFlux getAnchorageSpot(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetAnchorageSpot;
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAnchorageSpot] response="+ responseString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				mRetour.setSuccess(true);
				
				mRetour.setResultsArray(mJsonObject.getJSONArray("route"));
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
		
	}
	
	/**
	 * Lists the manager areas in the app language. The "data" array goes into resultsArray, and
	 * the raw reply text is also stored with setReponse, so the caller gets the unparsed text as
	 * well.
	 */
	public static DOResultFlux getAllManagerArea(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetAllManagerArea;
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		
		urlString+="?lang="+mAppPreferences.language();
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getAllManagerArea] response="+ responseString+" "+urlString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				
				mRetour.setSuccess(true);
				mRetour.setResultsArray(mJsonObject.getJSONArray("data"));
				
				mRetour.setReponse(responseString);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
		
	}
	
	/**
	 * Reads manager messages for a position: lat, lng and the app language go into the query, the
	 * coordinates through Double.toString.
	 */
	public static DOResultFlux getMessagesManager(Context pContext, double pLatitude, double pLongitude) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetMessagesManager;
		
		urlString+="?lat="+pLatitude;
		urlString+="&lng="+pLongitude;
		urlString+="&lang="+mAppPreferences.language();
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getMessagesManager] response="+ responseString+" "+urlString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				mRetour.setSuccess(true);
				mRetour.setResultsArray(mJsonObject.getJSONArray("data"));
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
		
	}
	
	/**
	 * urlString is used as given, with no host prefix, and the reply must be a top-level JSON
	 * array.
	 */
	public static DOResultFlux getMeteoDetail(Context pContext,String urlString) {
		

		DOResultFlux mRetour = new DOResultFlux();
		

		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getMeteoDetail] response="+ responseString);
		
		if (responseString!=null) {
			
			JSONArray mJsonObject;
			try {
				mJsonObject = new JSONArray(responseString);
				
				mRetour.setSuccess(true);
				
				mRetour.setResultsArray(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
		
		
		
	}
	
	/**
	 * Lists friends in one state; the state number is appended directly to the URL path.
	 */
	public static DOResultFlux getFriends(Context pContext,int pState) {

		DOResultFlux mRetour = new DOResultFlux();

		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetFriends+pState;
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getFriends] urlString "+urlString);
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String responseString = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getFriends] response="+ responseString);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				
				mRetour.setSuccess(true);
				
				mRetour.setResultsArray(mJsonObject.getJSONArray("data"));
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
		
		
	}
	
	/**
	 * Sends a friend interaction. State 2 adds a PATCH override and any other state sends a plain
	 * POST, so (ctx, 7, 2) produces "&receiverId=7&state=2&_method=PATCH" and (ctx, 7, 0) produces
	 * "&receiverId=7&state=0".
	 */
	public static DOResultFlux userInteraction(Context pContext,int receiverId,int state) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUserInteraction;
		
		
		
		DOAppPreferences mPreferences = new DOAppPreferences(pContext);
		
		String urlParameters = new String();
		
		
		urlParameters+="&receiverId="+receiverId;
		urlParameters+="&state="+state;
		
		if (state==2) {
			urlParameters+="&_method="+("PATCH");
		}
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [userInteraction] params "+urlString+" "+urlParameters);
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [userInteraction] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
		
	}
	
	/**
	 * Removes a friend by sending state=-1 for the sender id to kFluxRemoveFriend with a PATCH
	 * override.
	 */
	public static DOResultFlux removeFriend(Context pContext,int pSenderIdId) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxRemoveFriend;
		
		
		
		DOAppPreferences mPreferences = new DOAppPreferences(pContext);
		
		
		
		String urlParameters = new String().concat("_method="+("PATCH"));
		
		urlParameters+="&senderId="+pSenderIdId;
		urlParameters+="&state="+(-1);
		
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [removeFriend] params "+urlString+" "+urlParameters);
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [removeFriend] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
		
		
	}
	
	/**
	 * Blocks a friend through the same endpoint as removeFriend, with state=2 in place of -1; its
	 * debug lines reuse the removeFriend tag.
	 */
	public static DOResultFlux blockedFriend(Context pContext,int pSenderIdId) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxRemoveFriend;
		
		
		
		DOAppPreferences mPreferences = new DOAppPreferences(pContext);
		
		
		
		String urlParameters = new String().concat("_method="+("PATCH"));
		
		urlParameters+="&senderId="+pSenderIdId;
		urlParameters+="&state="+(2);
		
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [removeFriend] params "+urlString+" "+urlParameters);
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [removeFriend] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
		
		
	}
	
	/**
	 * Accepts a friend request by sending state=1 for the sender id to kFluxAcceptFriend, with the
	 * PATCH override last.
	 */
	public static DOResultFlux acceptFriend(Context pContext,int pSenderIdId) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxAcceptFriend;
		
		

		
		DOAppPreferences mPreferences = new DOAppPreferences(pContext);
		
		String urlParameters = new String();
		
		urlParameters+="&senderId="+pSenderIdId;

		
		urlParameters+="&state="+(1);
		
		urlParameters+="&_method="+("PATCH");
		
		
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [acceptFriend] params "+urlString+" "+urlParameters);
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [acceptFriend] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
	}
	
	/**
	 * Searches users: the query is appended to the URL without encodeParam, then the whole URL is
	 * passed through DOUtils.stringByAddingPercentEscapesUsingEncoding.
	 */
	public static DOResultFlux searchUser(Context pContext,String pQuery) {
		DOResultFlux mRetour = new DOResultFlux();
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSearchUser +pQuery;
		
		

		
		DOAppPreferences mPreferences = new DOAppPreferences(pContext);
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [searchUser] params "+urlString);
		
		String response = callHttp(DOUtils.stringByAddingPercentEscapesUsingEncoding(urlString), "Bearer "+mPreferences.getVariable("access_token"));
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [searchUser] response="+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
	}
	
	/**
	 * Requests tokens again with the login and password stored in preferences, using the same
	 * grant as userLogin. No "error" check is made: any reply lacking access_token or
	 * refresh_token is a failure, and the result carries no dictionary.
	 */
	public static DOResultFlux userToken(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences pAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxTokenMooring;
		String urlParameters = new String().concat("&client_secret=YOUR_CLIENT_SECRET");
		urlParameters+="&client_id=2";
		urlParameters+="&grant_type=password";
		urlParameters+="&username="+encodeParam(pAppPreferences.getLogin());
		urlParameters+="&password="+encodeParam(pAppPreferences.getPwd());
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		String responseString = callHttpWithPostBody(urlString, urlParameters, null);
		
		if (responseString!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(responseString);
				
				DOAppPreferences mPrefs = new DOAppPreferences(pContext);
				// As in userLogin, access_token is written before refresh_token is read, so a
				// reply holding only access_token still replaces the stored one.
				mPrefs.saveVariable("access_token",mJsonObject.getString("access_token"));
				mPrefs.saveVariable("refresh_token",mJsonObject.getString("refresh_token"));
				
				mRetour.setSuccess(true);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the city list; the reply must be a top-level JSON array, which goes into resultsArray.
	 */
	public static DOResultFlux getCities(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString =DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxCitiesMooring;
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getCities urlString "+ urlString);
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getCities response="+response);
		
		if (response != null) {
			
			JSONArray ja = null;
			try {
				ja = new JSONArray(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultsArray(ja);

			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads the size list; the reply must be a top-level JSON array.
	 */
	public static DOResultFlux getSizes(Context pContext) {
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString =DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxSizesMooring;
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getSizes urlString "+ urlString);
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getSizes response="+response);
		
		if (response != null) {
			
			JSONArray ja = null;
			try {
				ja = new JSONArray(response);
				
				mRetour.setSuccess(true);
				mRetour.setResultsArray(ja);

			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads buoys for a day. The formatted date is appended straight onto kFluxGetBuoys, so that
	 * constant supplies any separator, and "/<size>" follows only when the size id is positive:
	 * size 3 adds "/3" and size 0 adds nothing.
	 */
	public static DOResultFlux getBuoysWidthDate(Context pContext,Date mDate,int pIdTaille,String pLanguague) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString =DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxGetBuoys;
		
		SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd");
		urlString+=mFormatter.format(mDate);
		
		
		if(pIdTaille>0) {
			urlString+="/"+pIdTaille;
		}
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getBuoysWidthDate urlString "+ urlString);
		
		String response = callHttp(DOUtils.stringByAddingPercentEscapesUsingEncoding(urlString), "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getBuoysWidthDate response="+response);
		
		if (response != null) {
			
			JSONArray ja = null;
			try {
				ja = new JSONArray(response);
				
				
				mRetour.setSuccess(true);
				mRetour.setResultsArray(ja);

			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Reads buoy details: the two ints are appended with a slash between them, so 12 and 3 give
	 * "12/3" at the end of the URL.
	 */
	public static DOResultFlux getBuoysDetailWidthId(Context pContext,int pDate,int pIdTaille) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString =DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxDetailBuoys;
		
		urlString+=pDate;
		
		urlString+="/";
		
		urlString+=pIdTaille;
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getBuoysDetailWidthId urlString "+ urlString);
		
		String response = callHttp(DOUtils.stringByAddingPercentEscapesUsingEncoding(urlString), "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getBuoysDetailWidthId response="+response);
		
		if (response != null) {
			
			JSONArray ja = null;
			try {
				ja = new JSONArray(response);
				
				
				mRetour.setSuccess(true);
				mRetour.setResultsArray(ja);

			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	/**
	 * Places an order. Each customer text field is encoded, with null sent as the text null;
	 * product ids become indexed keys, and the two options go out as 1 or 0. This call prints its
	 * body and reply whatever the debug flag is.
	 */
	public static DOResultFlux makerOrder(Context pContext,String pFirstName,String pLastName,String pEmail, String pPhone,String pAdresse,String pZipCode,String pCity,String pCountry,String pBoatName,ArrayList<String>pArrayOfProductIds,boolean pRamassage,boolean pAmarrage) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString =DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxMakeOrder;
		
		String urlParameters = new String();
		urlParameters+="firstname="+encodeParam(pFirstName);
		urlParameters+="&lastname="+encodeParam(pLastName);
		urlParameters+="&email="+encodeParam(pEmail);
		urlParameters+="&phone="+encodeParam(pPhone);
		urlParameters+="&address="+encodeParam(pAdresse);
		urlParameters+="&zipcode="+encodeParam(pZipCode);
		urlParameters+="&city="+encodeParam(pCity);
		urlParameters+="&country="+encodeParam(pCountry);
		
		urlParameters+="&boat_name="+encodeParam(pBoatName);
		
		int i = 0;
		for (String mIdOffre : pArrayOfProductIds) {
			// Keys are numbered from 0 in list order, so ["a","b"] gives
			// "&products_id[0]=a&products_id[1]=b"; the brackets in the keys are not encoded.
			urlParameters+="&products_id["+i+"]="+encodeParam(mIdOffre);
			i++;
		}
		if (pRamassage) {
			urlParameters+="&waste_collection=1";
		}else {
			urlParameters+="&waste_collection=0";
		}
		if (pAmarrage) {
			urlParameters+="&mooring_assistance=1";
		}else {
			urlParameters+="&mooring_assistance=0";
		}
		
		System.out.println("LOGCLEM make order "+urlParameters);
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		System.out.println("LOGCLEM make order "+response);
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
		
	}
	
	/**
	 * Lists the user's orders; any parseable JSON object counts as success.
	 */
	public static DOResultFlux getOrders(Context pContext) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString =DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxListOrders;
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getOrders urlString "+ urlString);
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getOrders response="+response);
		
		if (response != null) {
			JSONObject jo = null;
			
			try {
				jo = new JSONObject(response);
				
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(jo);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}

		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
	}
	
	/**
	 * Starts payment for an order with a real PATCH through callHttpWithPatchBody, whose body is
	 * "order_id=<id>".
	 */
	public static DOResultFlux initiatePayment(Context pContext, int pIdCommande) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxInitiatePayment;
		
		
		
		String urlParameters = new String();
		urlParameters+="order_id="+pIdCommande;
		
		String response = callHttpWithPatchBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
		
		
	}
	
	/**
	 * Marks an order as paid with a real PATCH whose body is "order_id=<id>"; success comes from
	 * the reply's "success" key.
	 */
	public static DOResultFlux payOrder(Context pContext, int pIdCommande) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxOrderPaid;
		
		
		
		String urlParameters = new String();
		urlParameters+="order_id="+pIdCommande;
		
		String response = callHttpWithPatchBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
		
		
	}
	
	/**
	 * Sends an action code for the buoy of an order with a real PATCH; the body reads
	 * "&order_id=<id>&action=<code>".
	 */
	public static DOResultFlux operateBuoy(Context pContext, int pIdCommande,int pActon) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxOperateBuoy;
		
		
		
		String urlParameters = new String();
		urlParameters+="&order_id="+pIdCommande;
		urlParameters+="&action="+pActon;
		
		String response = callHttpWithPatchBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		System.out.println("LOGCLEM operateBuoy="+response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
		
		
	}
	
	/**
	 * Cancels an order with a real PATCH whose body is "&order_id=<id>".
	 */
	public static DOResultFlux cancelOrder(Context pContext, int pIdCommande) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxCancelOrder;
		
		
		
		String urlParameters = new String();
		urlParameters+="&order_id="+pIdCommande;
		
		String response = callHttpWithPatchBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM cancelOrder="+response + " params="+urlParameters);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		return mRetour;
		
		
	}
	
	/**
	 * Reads one order whose id is appended to the URL; any parseable JSON object counts as
	 * success.
	 */
	public static DOResultFlux order(Context pContext, int pIdCommande) {
		
		DOResultFlux mRetour = new DOResultFlux();
		
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString =DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxOrder+pIdCommande;
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getOrder urlString "+ urlString);
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM getOrder response="+response);
		
		if (response != null) {
			JSONObject jo = null;
			
			try {
				jo = new JSONObject(response);
				
				
				mRetour.setSuccess(true);
				mRetour.setResultDict(jo);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		return mRetour;
		
		
	}
	
	/**
	 * Reads the partner list; any parseable JSON object counts as success.
	 */
	public static DOResultFlux getPartenaires(Context pContext) {
		
		
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxPartenaires;
		
		
		String response = callHttp(urlString, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM [getPartenaires] response="+response);
		
		if (response!=null) {
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				mRetour.setSuccess(true);
				mRetour.setResultDict(mJsonObject);
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
		
	}
	
	/**
	 * Deletes the account with a real DELETE carrying no body; the URL is passed through the
	 * DOUtils escaping helper first.
	 */
	public static DOResultFlux deleteAccount(Context pContext) {
		
		
		
		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxDeleteAccount;
		
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM deleteAccount urlString "+ urlString);
		
		String response = callHttpWithDeleteBody(DOUtils.stringByAddingPercentEscapesUsingEncoding(urlString), "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM deleteAccount response="+response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;

	}
	
	/**
	 * Sends gender, birthdate and phone with a PATCH override; the texts are encoded, so a null
	 * birthdate or phone goes out as the text null.
	 */
	public static DOResultFlux updateUser(Context pContext,int gender,String age,String tel) {

		DOResultFlux mRetour = new DOResultFlux();
		
		DOAppPreferences mAppPreferences = new DOAppPreferences(pContext);
		
		String urlString = DOWebServicesConstantes.kFluxHostMooring+DOWebServicesConstantes.kFluxUpdateDonneesUserPopup;
		
		
		
		String urlParameters = new String();
		urlParameters+="sex="+gender;
		urlParameters+="&birthdate="+encodeParam(age);
		urlParameters+="&phone="+encodeParam(tel);
		urlParameters+="&_method=PATCH";
		
		
		String response = callHttpWithPostBody(urlString, urlParameters, "Bearer "+mAppPreferences.getVariable("access_token"));
		
		if(DOMainActivity.ISDEBUG)System.out.println("LOGCLEM updateUser responseString = "+ response);
		
		if (response!=null) {
			
			JSONObject mJsonObject;
			try {
				mJsonObject = new JSONObject(response);
				boolean isSuccess = false;
				try {
					isSuccess = mJsonObject.getBoolean("success");
				} catch (JSONException e) {
					
				}
				
				
				mRetour.setSuccess(isSuccess);
				mRetour.setResultDict(mJsonObject);
				
				
			} catch (JSONException e) {
				mRetour.setSuccess(false);
				e.printStackTrace();
			}
			
		}else {
			mRetour.setSuccess(false);
		}
		
		
		
		return mRetour;
	
	}
	
	
	
	/**
	 * Sends a form-encoded POST and returns the reply body as one string. The result starts as "",
	 * so a failure anywhere returns "" or whatever was read before it, never null; callers then
	 * fail the JSON parse and report failure rather than reaching their null branch.
	 */
	public static String callHttpWithPostBody(String url,String pData,String token) {
		String result = "";
		
		HttpsURLConnection urlConnection = null;
		
		String urlParameters = pData;
		
		try {
			
			URL urlToRequest = new URL(url);
			urlConnection = (HttpsURLConnection) urlToRequest.openConnection();

			// Both the connect and the read timeout are 15000 ms, so a silent server blocks the
			// caller for about 15 seconds per phase.
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Accept", "application/json");  
			// The value is used verbatim as the Authorization header, so callers must add the
			// "Bearer " prefix themselves.
			if (token!=null) {
				urlConnection.setRequestProperty("Authorization", token);
			}

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			// The body is written only when non-null and non-empty; otherwise the POST goes out
			// with no content.
			if (urlParameters != null) {
				if (urlParameters.length()>0) {
					OutputStream os = urlConnection.getOutputStream();
					// Values passed through encodeParam are already ASCII; any raw text is written
					// as UTF-8 bytes.
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(urlParameters);
					writer.flush();
					// The writer and stream are closed before getResponseCode, so the whole body
					// is sent before the reply is read.
					writer.close();
					os.close();
				}
			}


			// getResponseCode blocks until the status line arrives or the read timeout fires.
			int responseCode=urlConnection.getResponseCode();

			System.out.println("LOGCLEM responseCode = "+responseCode);
			
			// Only status 200 is read from the normal stream. Any other status, 201 and 204
			// included, is read from getErrorStream, which returns null when the server sent no
			// error body; the resulting exception is caught below.
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				String responseLine;

				// readLine strips line breaks, so a reply spread over several lines is joined into
				// one; JSON still parses because its line breaks are only whitespace.
				while ((responseLine = in.readLine()) != null) {
					result+=responseLine;
				}
				in.close();

			}else {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getErrorStream()));
				String responseLine;

				while ((responseLine = in.readLine()) != null) {
					result+=responseLine;
				}
				in.close();

			}
		}catch (Exception e) {
			// Every exception is printed and swallowed, including a ClassCastException when the
			// URL is not HTTPS.
			e.printStackTrace();
		}finally {
			if (urlConnection != null) {
				// disconnect runs in finally, so the connection is released whether the exchange
				// finished or failed.
				urlConnection.disconnect();
			}
		}

		return result;
		
	}
	
	/**
	 * Same as the three-argument form, but it also writes into pResultFlux. The popup message is
	 * cleared first, the status code is stored once known, and an exception's message is appended
	 * after a space, so a message "timeout" leaves " timeout".
	 */
	public static String callHttpWithPostBody(String url,String pData,String token,DOResultFlux pResultFlux) {
		String result = "";

		// Clearing first keeps a reused result from showing an earlier call's error text.
		pResultFlux.setMessagePopupUser("");
		
		HttpsURLConnection urlConnection = null;
		
		String urlParameters = pData;
		
		try {
			
			URL urlToRequest = new URL(url);
			urlConnection = (HttpsURLConnection) urlToRequest.openConnection();

			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Accept", "application/json");  
			if (token!=null) {
				urlConnection.setRequestProperty("Authorization", token);
			}

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			if (urlParameters != null) {
				if (urlParameters.length()>0) {
					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(urlParameters);
					writer.flush();
					writer.close();
					os.close();
				}
			}


			int responseCode=urlConnection.getResponseCode();
			
			// The status is stored before the body is read, so it is kept even when reading the
			// body then fails.
			pResultFlux.setReponseCode(responseCode);

			System.out.println("LOGCLEM responseCode = "+responseCode);
			
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				String responseLine;

				while ((responseLine = in.readLine()) != null) {
					result+=responseLine;
				}
				in.close();

			}else {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getErrorStream()));
				String responseLine;

				while ((responseLine = in.readLine()) != null) {
					result+=responseLine;
				}
				in.close();

			}
		}catch (Exception e) {
			pResultFlux.setMessagePopupUser(pResultFlux.getMessagePopupUser()+" "+e.getMessage());
			
			e.printStackTrace();
		}finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return result;
		
	}
	
	
	
	/**
	 * Same as callHttpWithPostBody but with a real PATCH method and no result object, so the
	 * status is only printed. Any exception, including one from setRequestMethod, is printed and
	 * the empty or partial string is returned.
	 */
	public static String callHttpWithPatchBody(String url,String pData,String token) {
		String result = "";
		
		HttpsURLConnection urlConnection = null;
		
		String urlParameters = pData;
		
		try {
			
			URL urlToRequest = new URL(url);
			urlConnection = (HttpsURLConnection) urlToRequest.openConnection();

			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("PATCH");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Accept", "application/json");  
			if (token!=null) {
				urlConnection.setRequestProperty("Authorization", token);
			}

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			if (urlParameters != null) {
				if (urlParameters.length()>0) {
					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(urlParameters);
					writer.flush();
					writer.close();
					os.close();
				}
			}


			int responseCode=urlConnection.getResponseCode();

			System.out.println("LOGCLEM responsecodePatch "+responseCode);
			
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				String responseLine;

				while ((responseLine = in.readLine()) != null) {
					result+=responseLine;
				}
				in.close();

			}else {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getErrorStream()));
				String responseLine;

				while ((responseLine = in.readLine()) != null) {
					result+=responseLine;
				}
				in.close();

			}
		}catch (Exception e) {
			System.out.println("LOGCLEM ex "+e.getMessage());
			
			e.printStackTrace();
		}finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return result;
		
	}
	
	
	
	/**
	 * Sends a real DELETE without writing a body. It follows the same rule as the POST helper:
	 * status 200 is read from the input stream, anything else from the error stream, and "" is
	 * returned on failure.
	 */
	public static String callHttpWithDeleteBody(String url,String pToken) {
		String result = "";
		
		HttpsURLConnection urlConnection = null;
		
		try {
			
			URL urlToRequest = new URL(url);
			urlConnection = (HttpsURLConnection) urlToRequest.openConnection();

			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("DELETE");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Accept", "application/json");  
			if (pToken!=null) {
				urlConnection.setRequestProperty("Authorization", pToken);
			}

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			int responseCode=urlConnection.getResponseCode();

			if (responseCode == HttpsURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				String responseLine;

				while ((responseLine = in.readLine()) != null) {
					result+=responseLine;
				}
				in.close();

			}else {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getErrorStream()));
				String responseLine;

				while ((responseLine = in.readLine()) != null) {
					result+=responseLine;
				}
				in.close();

			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return result;
		
	}
	
	
	
	/**
	 * GET helper that returns the joined reply body, or null when an IOException occurs, including
	 * the one getInputStream throws for a status of 400 or more. Only IOException is caught, so a
	 * ClassCastException from a URL that is not HTTPS reaches the caller. No timeouts are set, so
	 * the connection's defaults apply.
	 */
	private static String callHttp(String url, String Authorization) {

		HttpsURLConnection urlConnection = null;

		InputStream in = null;
		int resCode = -1;
		
		String line = null;
		StringBuilder result = null;
		try {
			URL urlToRequest = new URL(url);
			urlConnection = (HttpsURLConnection) urlToRequest.openConnection();
			
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Accept", "application/json");  
			if (Authorization!=null) {
				urlConnection.setRequestProperty("Authorization", Authorization);
			}
			
			urlConnection.setDoInput(true);
			
			urlConnection.connect();
			
			resCode =urlConnection.getResponseCode();
			
			in = urlConnection.getInputStream();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			result = new StringBuilder();
			
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
			
		} catch (IOException e) {
			System.out.println("checkRegister "+e.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		// result stays null unless the body read began, which is how callers tell a failed GET
		// from an empty one: an empty 200 reply gives "".
		return result!=null ? result.toString() : null;
		
	}
	
	/**
	 * Same as callHttp, but the status is stored in pResultFlux right after it is read, before
	 * getInputStream can throw, so a 4xx or 5xx status survives the null return.
	 */
	private static String callHttp(String url, String Authorization,DOResultFlux pResultFlux) {

		HttpsURLConnection urlConnection = null;

		InputStream in = null;
		int resCode = -1;
		
		String line = null;
		StringBuilder result = null;
		try {
			URL urlToRequest = new URL(url);
			urlConnection = (HttpsURLConnection) urlToRequest.openConnection();
			
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Accept", "application/json");  
			if (Authorization!=null) {
				urlConnection.setRequestProperty("Authorization", Authorization);
			}
			
			urlConnection.setDoInput(true);
			
			urlConnection.connect();
			
			resCode =urlConnection.getResponseCode();
			pResultFlux.setReponseCode(resCode);
			
			in = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			result = new StringBuilder();
			
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
			
		} catch (IOException e) {
			System.out.println("checkRegister "+e.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return result!=null ? result.toString() : null;
		
	}
	
	// GET request authenticated with fixed basic-auth credentials; the Authorization argument is not sent
	private static String callHttpPass(String url,Context pContext, String Authorization) {

		// Returns null on any IOException and the joined body otherwise; only the Accept header is
		// set on the request itself.
		HttpsURLConnection urlConnection = null;

		InputStream in = null;
		int resCode = -1;
		
		String line = null;
		StringBuilder result = null;
		try {
			URL urlToRequest = new URL(url);
			
			
			// Authenticator.setDefault is process-wide: it replaces the default for every later
			// HttpURLConnection in the app, not just this request. The callback answers only
			// server challenges from this URL's host and returns null for anything else, so other
			// hosts and proxies receive no credentials.
			Authenticator.setDefault (new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != Authenticator.RequestorType.SERVER || !urlToRequest.getHost().equalsIgnoreCase(getRequestingHost())) return null;
					return new PasswordAuthentication ("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
				}
			});

			urlConnection = (HttpsURLConnection) urlToRequest.openConnection();
			
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Accept", "application/json");  
			
			urlConnection.setDoInput(true);
			
			urlConnection.connect();
			
			// The status is read before getInputStream; if the server still refuses after the
			// credentials are offered, getInputStream throws and the method returns null.
			resCode =urlConnection.getResponseCode();
			
			in = urlConnection.getInputStream();
			    
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			result = new StringBuilder();
			
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return result!=null ? result.toString() : null;
		
	}

}
