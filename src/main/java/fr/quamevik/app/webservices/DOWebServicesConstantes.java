/*
 * Holds the web-service addresses the app uses, as public static strings: two host URLs, many path
 * suffixes, image and weather base URLs, and two local image folders. Nothing here joins them; a
 * caller concatenates a host with a path. No field is final, so any code can reassign one, and
 * every later reader then sees the new value. Many paths repeat the same string, so the value
 * alone does not tell those calls apart; only the field name does.
 */
package fr.quamevik.app.webservices;

/**
 * Declares only static fields and no methods, so members are read through the class name and never
 * need an instance.
 */
public class DOWebServicesConstantes
{
	//Host
	public static String kUrlHost = "https://nautic-service.example/api/";

	//Url principale
	public static String kFluxConnexion = "connectUser";


	//Connexion
	public static String kFluxInscription = "/quamevik-app/user";
	public static String kFluxCheckRegister = "/quamevik-app/check-register";

	/**
	 * This is the same string as kFluxInscription and kFluxUpdateDonneesUser.
	 */
	public static String kFluxGetProfil = "/quamevik-app/user";

	public static String kFluxSaveProfil = "/saveUserProfile";

	/**
	 * Bare names like this have no leading slash, unlike the "/quamevik-app" paths.
	 */
	public static String kFluxGetPersonalData = "getPersonalData";
	public static String kFluxUpdateDonneesUser = "/quamevik-app/user";
	public static String kFluxGetLevelUser = "/quamevik-app/user/level";

	public static String kFluxChangePassword = "/quamevik-app/changePassword";
	public static String kFluxResetPassword = "/quamevik-app/user/password-reset";
	public static String kFluxChangeLang = "/quamevik-app/user/lang";

	public static String kFluxUserInteraction = "/quamevik-app/users/friendship";
	/**
	 * Differs from kFluxUserInteraction only by its trailing slash, so appended text becomes a new
	 * path level: "/quamevik-app/users/friendship/" + "42" gives
	 * "/quamevik-app/users/friendship/42".
	 */
	public static String kFluxGetFriends = "/quamevik-app/users/friendship/";
	public static String kFluxSearchUser = "/quamevik-app/users/search/";
	/**
	 * Same string as kFluxUserInteraction and kFluxAcceptFriend.
	 */
	public static String kFluxRemoveFriend = "/quamevik-app/users/friendship";
	public static String kFluxAcceptFriend = "/quamevik-app/users/friendship";
	public static String kFluxCheckMapsUser = "/quamevik-app/check-user-maps";

	/**
	 * This is the same string as kFluxStopSOS. kFluxGetSOSAround and kFluxAddSOS share
	 * "/quamevik-app/sos".
	 */
	public static String kFluxGetMySOS = "/quamevik-app/user/sos";
	public static String kFluxGetSOSAround = "/quamevik-app/sos";
	public static String kFluxAddSOS = "/quamevik-app/sos";
	public static String kFluxStopSOS = "/quamevik-app/user/sos";

	//MESSAGES & NOTIFICATIONS
	public static String kFluxMessageNonLus = "/quamevik-app/user/notifications";
	public static String kFluxSendUserMessage = "/quamevik-app/user/message";
	public static String kFluxGetAllMyConversations = "/quamevik-app/user/conversations";
	/**
	 * Paths ending in "/" leave the last segment to the caller; appending "7" here gives
	 * "/quamevik-app/user/messages/7".
	 */
	public static String kFluxGetConversationMessages = "/quamevik-app/user/messages/";
	/**
	 * Differs from kFluxSendUserMessage only by the trailing slash.
	 */
	public static String kFluxRemoveUserMessage = "/quamevik-app/user/message/";
	public static String kFluxRemoveUserConversation = "/quamevik-app/user/conversation/";
	public static String kFluxUpdateDonneesUserPopup = "/quamevik-app/user-popup";

	//MAPS : spots personnels
	public static String kFluxSpotUser = "getSpotsUser";
	public static String kFluxAddSpot = "/quamevik-app/spots";
	/**
	 * The trailing "?" means anything appended starts the query string, so a caller adds only
	 * "name=value" pairs joined by "&".
	 */
	public static String kFluxGetAllSpotUser = "/quamevik-app/spots?";
	/**
	 * kFluxGetSpotComments, kFluxAddSpotComment, kFluxDeleteSpot, kFluxReportSpot, kFluxLikeSpot,
	 * kFluxActiveSpot and kFluxVisibleSpot all hold "/quamevik-app/spots/".
	 */
	public static String kFluxGetSpotComments = "/quamevik-app/spots/";
	public static String kFluxAddSpotComment = "/quamevik-app/spots/";
	public static String kFluxDeleteSpot = "/quamevik-app/spots/";
	public static String kFluxDeleteSpotComment = "/quamevik-app/spots/comment/";
	public static String kFluxReportSpot = "/quamevik-app/spots/";
	/**
	 * Adds "report/" after the comment path that kFluxDeleteSpotComment uses.
	 */
	public static String kFluxReportComment = "/quamevik-app/spots/comment/report/";
	public static String kFluxLikeSpot = "/quamevik-app/spots/";
	public static String kFluxGetSpotsAround = "/quamevik-app/spots-in-area?";
	public static String kFluxActiveSpot = "/quamevik-app/spots/";
	public static String kFluxVisibleSpot = "/quamevik-app/spots/";

	//MEMBERSHIP
	public static String kFluxGetMembership = "/quamevik-app/user/subscription";
	/**
	 * Same string as kFluxGetMembership.
	 */
	public static String kFluxSetMembership = "/quamevik-app/user/subscription";

	public static String kFluxUpgradeTimeLevelUser = "/quamevik-app/user/time";


	//ANCHORAGE ALERT
	public static String kFluxGetAnchorageSpot = "/quamevik-app/pg-anchorages";

	//PORTS & PLONGEES
	public static String kFluxGetPlongees = "/quamevik-app/divings";
	/**
	 * kFluxGetPlongees and kFluxUpdatePlongees are equal, as are kFluxUpdatePorts and
	 * kFluxGetPorts.
	 */
	public static String kFluxUpdatePlongees = "/quamevik-app/divings";
	public static String kFluxUpdatePorts = "/quamevik-app/harbors";
	public static String kFluxGetPorts = "/quamevik-app/harbors";

	public static String kFluxGetWeather = "/quamevik-app/weather";

	//AIS
	public static String kFluxGetAISFile = "/quamevik-app/ais-files";
	public static String kFluxGetAllBoats = "/quamevik-app/boats";
	public static String kFluxAddBoatAnchorage = "/quamevik-app/anchorage";
	public static String kFluxGetBoatAnchorage = "/quamevik-app/anchorage";
	public static String kFluxUpdateBoatAnchorage = "/quamevik-app/anchorage/";
	public static String kFluxSaveLocation = "/quamevik-app/boat/save-location";
	public static String kFluxAddBoatPositions = "addBoatPositions";
	/**
	 * Has no leading slash, like kFluxAddBoatPositions, and differs from it only by the plural
	 * "s".
	 */
	public static String kFluxSavePosition = "addBoatPosition";
	public static String kFluxUndockBoat = "/quamevik-app/anchorage/";

	public static String kFluxSaveLocationHistory = "/quamevik-app/boat/save-location-history";

	/**
	 * Several alert and distance paths share "/quamevik-app/anchorage/". Only its trailing slash sets
	 * it apart from kFluxGetBoatAnchorage.
	 */
	public static String kFluxSetMailAlert = "/quamevik-app/anchorage/";
	public static String kFluxSetSMSAlert = "/quamevik-app/anchorage/";

	public static String kFluxGetCollisionDistance = "/quamevik-app/anchorage/";
	public static String kFluxUpdateCollisionDistance = "/quamevik-app/anchorage/";

	public static String kFluxGetSkidDistance = "/quamevik-app/anchorage/";
	public static String kFluxUpdateSkidDistance = "/quamevik-app/anchorage/";

	public static String kFluxGetTypeAlert = "/quamevik-app/anchorage/";

	/**
	 * Has no trailing slash, so it equals kFluxGetBoatAnchorage, while kFluxUpdateEntanglingActive
	 * ends with one.
	 */
	public static String kFluxGetEntanglingActive = "/quamevik-app/anchorage";
	public static String kFluxUpdateEntanglingActive = "/quamevik-app/anchorage/";

	//ENTANGLING
	public static String kFluxGetEntanglingAlert = "/quamevik-app/boat/check-tangling";
	//COLLISION
	public static String kFluxGetCollisionAlert= "/quamevik-app/boat/check-collision";

	//SKIDDING
	public static String kFluxSendSkidAlert = "/quamevik-app/boat/send-skid-alert";

	public static String kFluxGetAllManagerArea = "/quamevik-app/company-areas";
	public static String kFluxGetMessagesManager = "/quamevik-app/company-messages";

	//Shom & Bathy
	public static String kFluxGetRefBathy = "/quamevik-app/bathy/";
	/**
	 * Unlike kFluxGetRefBathy, it has no trailing slash.
	 */
	public static String kFluxGetRefShom = "/quamevik-app/shom";

	/**
	 * The image folders in the app's data directory; DOApplication sets them from the context.
	 */
	public static String IMAGES_DIRECTORY_BATHY = "/data/data/fr.quamevik.app/bathy_images";
	public static String IMAGES_DIRECTORY_SHOM = "/data/data/fr.quamevik.app/shom_images";

	public static String kUrlImageMooring = "https://mooring.nautic-service.example/";
	public static String kUrlImage = "https://mooring.nautic-service.example/";

	//Partenaires
	public static String kFluxPartenaires = "/img/partners/partners.json";

	//MOORING
	public static String kFluxDetailBuoys = "/api/buoy/products/";
	public static String kFluxListOrders = "/api/orders";
	public static String kFluxOrder = "/api/order/";

	public static String kFluxHostMooring = "https://mooring.nautic-service.example";

	public static String kFluxMakeOrder = "/api/order/creatediscount";
	public static String kFluxOrderPaid = "/api/order/paid";

	public static String kFluxTokenMooring = "/oauth/token";
	public static String kFluxSizesMooring = "/api/sizes";
	public static String kFluxCitiesMooring = "/api/cities";

	public static String kFluxGetBuoys = "/api/buoys/search/";
	public static String kFluxCancelOrder = "/api/cancel-order";

	/**
	 * A complete URL that ends with a slash, not a path to add to a host.
	 */
	public static String kUrlMeteo = "https://mooring.nautic-service.example/meteo/data_json/";
	public static String kFluxInitiatePayment = "/api/initiate-payment";

	//OPERATION BOUEE
	public static String kFluxOperateBuoy = "/api/buoy-action";
	/**
	 * Begins with "/api/" like the mooring paths, not with "/quamevik-app".
	 */
	public static String kFluxDeleteAccount = "/api/remove-user";

}
