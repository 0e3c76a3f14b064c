/*
 * Wraps the app's HTTP calls to its backend services, one public method per endpoint. Each method
 * builds headers, a request body and a URL, then calls exchange on a new DelphinusRestTemplate.
 * Most methods send credentials from AppPreferences as Basic authentication through
 * initAndSetHeaders, with bodies turned into JSON by Gson either directly or through a converter
 * added to that template. URLs come from format templates whose first %s is one of two
 * resource-based URLs: baseServiceUrl for most calls, and altBaseServiceUrl for the ping, SAR AIS,
 * flag alpha and message centre calls. A static block picks once how DelphinusRestTemplate is
 * initialised, and getInstance hands out one shared client.
 */
package ie.velvinor.delphinus.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.client.DelphinusRestTemplate;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Credit;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.domain.IPoint;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.IncidentPhotoResponse;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.PhotoPing;
import ie.velvinor.delphinus.domain.Ping;
import ie.velvinor.delphinus.domain.PlayStorePurchaseItem;
import ie.velvinor.delphinus.domain.RegisterUserRequest;
import ie.velvinor.delphinus.domain.StorePurchaseInformationRequest;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripSyncRequest;
import ie.velvinor.delphinus.domain.UpdateIceListRequest;
import ie.velvinor.delphinus.domain.UpdateTripRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.VerifyPhoneNumberRequest;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.VesselChecklist;
import ie.velvinor.delphinus.net.model.SyncTripsResponse;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.jalmeria.domain.VesselType;
import ie.velvinor.jalmeria.mapbox.TilesetMetadata;
import ie.velvinor.jalmeria.model.AssetCheck;
import ie.velvinor.jalmeria.model.ChangeEmailRequest;
import ie.velvinor.jalmeria.model.ChangePasswordRequest;
import ie.velvinor.jalmeria.model.DeleteUserRequest;
import ie.velvinor.jalmeria.model.OutOfTripEmergencyCall;
import ie.velvinor.jalmeria.model.PingResponse;
import ie.velvinor.jalmeria.model.JalmeRiaBroadcast;
import ie.velvinor.jalmeria.model.SharePointRequest;
import ie.velvinor.jalmeria.model.SharePointResponse;
import ie.velvinor.jalmeria.model.UpdateMemberRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

import jalmeria.R;

public class ServiceClient {

    private static final String TAG = "ServiceClient";

    /**
     * The leading %s is the base URL, and every constant built by concatenation keeps it as the
     * first format argument, so with baseServiceUrl "B/" USER_URI formats to "B/mobile/users". The
     * base value must therefore carry its own trailing slash, or the result would be
     * "Bmobile/users".
     */
    private static final String MOBILE_BASE = "%smobile/";

    /**
     * volatile so that the double-checked read in getInstance sees a fully constructed client
     * published by another thread.
     */
    private static volatile ServiceClient instance;

    /**
     * Both URLs are read from string resources in the constructor; only baseServiceUrl can be
     * replaced later, through setBaseServiceUrl.
     */
    private String baseServiceUrl;
    private String altBaseServiceUrl;
    /**
     * Passed to every DelphinusRestTemplate except the one ping builds, which gets
     * pingConnectionTimeout instead (30000 rather than 5000).
     */
    private int connectionTimeout = 5000;
    private int pingConnectionTimeout = 30000;

    static {

        // Runs once, when the class is first initialised, so the choice below holds for every
        // template built afterwards. The flag is looked up by name through reflection on R.bool;
        // getInt(null) reads that static id field, and the id is then resolved to a boolean
        // through the application context.
        try {
            // Get a reference to the bool containing the setting for trust
            // self signed certs.
            final Field trustSelfSignedCerts = R.bool.class.getField("trustSelfSignedCerts");

            // true calls trustSelfSignedSSL, false calls initialise; both are static setup calls
            // on DelphinusRestTemplate made before any request here.
            if (DelphinusApplication.getContext().getResources().getBoolean(trustSelfSignedCerts.getInt(null))) {

                Log.d(TAG, "You have opted to trust self signed certs. You better know what you're doing!");
                DelphinusRestTemplate.trustSelfSignedSSL();

            } else {

                Log.d(TAG, "Initialising secure http client.");
                DelphinusRestTemplate.initialise();

            }
        } catch (Exception e) {
            // R may not contain the option; the http client is then left as it is.
        }
    }

    /**
     * Reads both base URLs from the given context's resources. getInstance passes the application
     * context, but the constructor is public, so callers may also build separate clients.
     */
    public ServiceClient(Context theContext) {
        initializeResources(theContext);
    }

    private void initializeResources(Context context) {
        baseServiceUrl = context.getResources().getString(R.string.baseUrl);
        altBaseServiceUrl = context.getResources().getString(R.string.altBaseUrl);
    }

    /**
     * Double-checked locking: the first unsynchronised test keeps the common path lock-free, and
     * the second test inside the lock stops two threads that both saw null from each building a
     * client. The shared client is built from DelphinusApplication.getContext(), so that context
     * must be available on the first call.
     */
    public static ServiceClient getInstance() {

        if (instance == null) {
            synchronized (ServiceClient.class) {
                if (instance == null) {
                    instance = new ServiceClient(DelphinusApplication.getContext());
                }
            }
        }
        return instance;
    }

    private static final String USER_URI = MOBILE_BASE + "users";
    /**
     * Builds its own headers instead of calling initAndSetHeaders, so no Authorization header goes
     * out. Accept-Language is built the same way as elsewhere, e.g. locale en_IE gives "en,en_IE".
     * The reply is read as a String and dropped, so failure shows only as an exception from
     * exchange.
     */
    public void createUser(RegisterUserRequest user) throws ServiceException {

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        Locale locale = DelphinusApplication.getLocale();
        requestHeaders.setAcceptLanguage(locale.getLanguage() + "," + locale.toString());

        HttpEntity<?> requestEntity = new HttpEntity<>(user, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        // Each template is new (see getRestTemplate), so a converter added here affects only this
        // call and converters never pile up across calls.
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(USER_URI, baseServiceUrl);

        restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, String.class);

    }

    private static final String LOGIN_URI = ServiceClient.MOBILE_BASE + "login";
    /**
     * Returns the response body as a User, or null if exchange returned no entity.
     */
    public User login(LoginRequest loginRequest) throws ServiceException {

        HttpHeaders requestHeaders = initAndSetHeaders(loginRequest.getUsername(), loginRequest.getPassword()); // credentials come from the request, not the stored preferences
        HttpEntity<?> requestEntity = new HttpEntity<>(loginRequest, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(LOGIN_URI, baseServiceUrl);

        ResponseEntity<User> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, User.class);

        return (responseEntity != null ? responseEntity.getBody() : null);

    }

    private static final String HAS_ACTIVE_TRIP_URI = ServiceClient.MOBILE_BASE + "trips/%s";
    /**
     * Formats the user id into "trips/%s" and returns the response body as raw text, with no
     * parsing here.
     */
    public String hasActiveTrip(String theUserId) throws ServiceException {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String theUrl = String.format(HAS_ACTIVE_TRIP_URI, baseServiceUrl, theUserId);

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, String.class);

        return responseEntity.getBody();

    }

    private static final String SYNC_TRIPS_URI = ServiceClient.MOBILE_BASE + "users/%s/sync_trips";
    /**
     * Posts the sync request under the user's id path and returns the parsed SyncTripsResponse
     * body; user must be non-null, since its id is read directly.
     */
    public SyncTripsResponse syncTrips(User user, TripSyncRequest tripSyncRequest) {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<TripSyncRequest> requestEntity = new HttpEntity<>(tripSyncRequest, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(SYNC_TRIPS_URI, baseServiceUrl, user.getUserId());

        final ResponseEntity<SyncTripsResponse> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, SyncTripsResponse.class);

        return responseEntity.getBody();

    }

    private static final String OUT_OF_TRIP_EMERGENCY_CALL_URI = ServiceClient.MOBILE_BASE + "ootec";
    /**
     * A null response type tells exchange to read no body, so success means only that no exception
     * was thrown.
     */
    public void createOutOfTripEmergencyCall(OutOfTripEmergencyCall outOfTripEmergencyCall) {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(outOfTripEmergencyCall, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(OUT_OF_TRIP_EMERGENCY_CALL_URI, baseServiceUrl);

        restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, null);

    }


    private static final String CREATE_TRIP_URI = ServiceClient.MOBILE_BASE + "users/%s/trips";
    /**
     * The user id in the path comes from the trip itself, so trip.getUserId() must be set before
     * calling.
     */
    public CreateTripResponse createTrip(Trip trip) {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(trip, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(CREATE_TRIP_URI, baseServiceUrl, trip.getUserId());

        ResponseEntity<CreateTripResponse> createTripResponse = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, CreateTripResponse.class);

        return createTripResponse.getBody();
    }

    private static final String END_TRIP_URI = ServiceClient.MOBILE_BASE + "end/%s/%s";
    /**
     * The path order is tripId then userId, matching "end/%s/%s"; the PUT carries headers only.
     */
    public void endTrip(String tripId, String userId) {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String theUrl = String.format(END_TRIP_URI, baseServiceUrl, tripId, userId);

        restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, String.class);

    }

    private static final String VESSEL_TYPE_URI = ServiceClient.MOBILE_BASE + "vesseltypes";
    /**
     * Reads the body as UTF-8 text and parses it with a Gson TypeToken, because exchange takes a
     * Class and cannot express List<VesselType> with its element type. A null body gives null.
     */
    public List<VesselType> vesselTypes() {
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter(Charset.forName("UTF-8")));

        String theUrl = String.format(VESSEL_TYPE_URI, baseServiceUrl);

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, String.class);

        String response = responseEntity.getBody();

        Type type = new TypeToken<List<VesselType>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(response, type);
    }

    private static final String VESSEL_URI = ServiceClient.MOBILE_BASE + "users/vessels/%s";
    /**
     * Sends multipart form data: a "vessel" part holding the vessel as Gson JSON text and, only
     * when imageData is non-null, an "image" part with the raw bytes. The byte converter is added
     * just in that case. setContentType replaces the JSON Content-Type from initAndSetHeaders, and
     * Accept is narrowed to text/plain, so the returned String is the server's plain-text reply.
     */
    public String addVessel(User user, Vessel vessel, byte[] imageData) {

        HttpHeaders requestHeaders = initAndSetHeaders();
        requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
        requestHeaders.setAccept(Collections.singletonList(MediaType.TEXT_PLAIN));

        Gson gson = new Gson();
        String theVessel = gson.toJson(vessel);

        MultiValueMap<String, Object> multiValues = new LinkedMultiValueMap<>();
        multiValues.add("vessel", theVessel);

        FormHttpMessageConverter converter = new FormHttpMessageConverter();
        converter.addPartConverter(new StringHttpMessageConverter());

        if (imageData != null) {
            multiValues.add("image", imageData);
            converter.addPartConverter(new ByteArrayHttpMessageConverter());
        }

        HttpEntity<?> requestEntity = new HttpEntity<>(multiValues, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        // The form converter writes the multipart body; the String converter added next reads the
        // text/plain response.
        restTemplate.getMessageConverters().add(converter);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String theUrl = String.format(VESSEL_URI, baseServiceUrl, user.getUserId());

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, String.class);

        return (responseEntity.getBody());
    }

    /**
     * Uses the same VESSEL_URI as addVessel but with GET, and parses the reply through a TypeToken
     * as vesselTypes does.
     */
    public List<Vessel> getVessels(String userId) {
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String theUrl = String.format(VESSEL_URI, baseServiceUrl, userId);

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, String.class);

        String response = responseEntity.getBody();

        Type type = new TypeToken<List<Vessel>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(response, type);
    }

    /**
     * Has no MOBILE_BASE prefix and is formatted with altBaseServiceUrl, e.g. base "A/" gives
     * "A/apix/v2018/ping".
     */
    private static final String PING_URI = "%sapix/v2018/ping";
    /**
     * Every failure inside, including runtime and HTTP errors, is rethrown as one ServiceException
     * with the cause attached; most methods here instead let exceptions from exchange pass
     * through. Speeds are fixed before serialising so the JSON carries dot decimals, and this call
     * uses the longer pingConnectionTimeout.
     */
    public PingResponse ping(Ping ping) throws ServiceException {

        try {

            // Mutates the caller's points in place, so the ping object keeps the dotted speeds
            // after the call returns.
            sanitiseSpeedForTransmission(ping.getTripPoints());

            HttpHeaders requestHeaders = initAndSetHeaders();

            Gson gson = new Gson();
            // Serialised to JSON text before the entity is built, so the body handed to exchange
            // is Gson's output string, not the Ping object.
            String thePing = gson.toJson(ping);

            HttpEntity<?> requestEntity = new HttpEntity<>(thePing, requestHeaders);

            DelphinusRestTemplate restTemplate = getRestTemplate(pingConnectionTimeout);
            restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

            String theUrl = String.format(PING_URI, altBaseServiceUrl);

            ResponseEntity<PingResponse> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, PingResponse.class);
            return responseEntity.getBody();

        } catch (Exception e) {

            throw new ServiceException("Exception when sending ping", e);
        }
    }

    /**
     * Rewrites every comma in each point's speed string as a dot, e.g. "12,5" becomes "12.5".
     * Points with a null speed are left alone, and a null or empty list does nothing.
     */
    private void sanitiseSpeedForTransmission(List<? extends  IPoint> tripPoints) {

        if (tripPoints != null && !tripPoints.isEmpty()) {
            for (int i = 0; i < tripPoints.size(); i++) {
                IPoint point = tripPoints.get(i);
                if (point.getSpeed() != null) {
                    point.setSpeed(point.getSpeed().replace(",", "."));
                }
            }
        }

    }

    private static final String UPDATE_TRIP_URI = ServiceClient.MOBILE_BASE + "trips";
    /**
     * Copies the arguments, without checks, into an UpdateTripRequest and posts it to "trips". The
     * trip and user ids travel in the body rather than the path.
     */
    public void updateActiveTrip(String tripId,
                                 String userId,
                                 int adultSouls,
                                 int childSouls,
                                 TripPoint newDestination,
                                 ETA newETA,
                                 TripPoint newWaypoint) {
        UpdateTripRequest updateTripRequest = new UpdateTripRequest();
        updateTripRequest.setTripId(tripId);
        updateTripRequest.setUserId(userId);
        updateTripRequest.setEta(newETA);
        updateTripRequest.setDestination(newDestination);
        updateTripRequest.setAdultSouls(adultSouls);
        updateTripRequest.setChildSouls(childSouls);
        updateTripRequest.setWaypoint(newWaypoint);

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(updateTripRequest, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(UPDATE_TRIP_URI, baseServiceUrl);

        // No response type is given, so the reply body is not read.
        restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, null);

    }

    private static final String WRITE_PURCHASE_INFO_URI = ServiceClient.MOBILE_BASE + "subscriptions/play";
    /**
     * Posts a new purchase record; updatePurchaseInformation sends the same request shape to the
     * same URL with PUT.
     */
    public void storePurchaseInformation(String username, String itemId, long purchaseTime, String purchaseToken) {
        StorePurchaseInformationRequest storePurchaseInformationRequest = new StorePurchaseInformationRequest(username, itemId, purchaseTime, purchaseToken);
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(storePurchaseInformationRequest, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(WRITE_PURCHASE_INFO_URI, baseServiceUrl);

        restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, null);
    }

    /**
     * Uses the same request and URL as storePurchaseInformation and differs only by using PUT.
     */
    public void updatePurchaseInformation(String username, String itemId, long purchaseTime, String purchaseToken) {
        StorePurchaseInformationRequest storePurchaseInformationRequest = new StorePurchaseInformationRequest(username, itemId, purchaseTime, purchaseToken);
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(storePurchaseInformationRequest, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(WRITE_PURCHASE_INFO_URI, baseServiceUrl);

        restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, null);
    }

    private static final String VERIFY_DEVELOPER_PAYLOAD_URI = ServiceClient.MOBILE_BASE + "users/%s/sku/%s/%s";
    /**
     * All three values go into the path in the order userId, sku, payload. No body is read and no
     * converter is added, so success is signalled only by exchange not throwing.
     */
    public void verifyDeveloperPayload(String userId, String sku, String payload) {
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String theUrl = String.format(VERIFY_DEVELOPER_PAYLOAD_URI, baseServiceUrl, userId, sku, payload);

        restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, null);
    }

    private static final String GENERATE_DEVELOPER_PAYLOAD_URI = ServiceClient.MOBILE_BASE + "users/%s/sku/%s";
    /**
     * A POST with no body; Accept is narrowed to text/plain so the generated payload comes back as
     * the response text.
     */
    public String generateDeveloperPayload(String userId, String sku) {
        HttpHeaders requestHeaders = initAndSetHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.TEXT_PLAIN));
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String theUrl = String.format(GENERATE_DEVELOPER_PAYLOAD_URI, baseServiceUrl, userId, sku);

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, String.class);

        return responseEntity.getBody();
    }

    private static final String CONSUME_PURCHASE_ITEM = ServiceClient.MOBILE_BASE + "users/sku";
    /**
     * PUTs the purchase item and returns the Credit the server sends back.
     */
    public Credit consumeCreditPurchase(PlayStorePurchaseItem playStorePurchaseItem) {
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(playStorePurchaseItem, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(CONSUME_PURCHASE_ITEM, baseServiceUrl);

        ResponseEntity<Credit> responseEntity = restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, Credit.class);

        return responseEntity.getBody();
    }

    private static final String GET_ACTIVE_PRODUCTS_URI = ServiceClient.MOBILE_BASE + "products";
    /**
     * exchange is given raw List.class, so Gson builds elements from untyped JSON (objects as
     * maps, numbers as Double) rather than a product type. Returns null if there is no entity.
     */
    public List getAvailableProducts() {
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(GET_ACTIVE_PRODUCTS_URI, baseServiceUrl);

        ResponseEntity<List> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, List.class);

        return (responseEntity != null ? responseEntity.getBody() : null);
    }

    private static final String MARK_MESSAGE_AS_READ_URI = ServiceClient.MOBILE_BASE + "users/%s/message/%s";
    /**
     * The arguments arrive as messageId, userId, but the path takes userId first, e.g. message
     * "m1" for user "u1" gives "users/u1/message/m1". No body is read.
     */
    public void markMessageAsRead(String messageId, String userId) {
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String theUrl = String.format(MARK_MESSAGE_AS_READ_URI, baseServiceUrl, userId, messageId);

        restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, null);
    }

    private static final String POST_COMMENT_URI = ServiceClient.MOBILE_BASE + "ping/incident_photo";
    /**
     * Normalises speeds first, then builds a multipart request with a "ping" part carrying the
     * photo ping as JSON text and, when imageData is non-null, an "image.1" part. The byte
     * converter is limited to image/jpeg, so that part is written with that media type. The
     * top-level Content-Type is switched to multipart form data, and the reply is parsed as
     * IncidentPhotoResponse.
     */
    public IncidentPhotoResponse postPhoto(PhotoPing photoPing, byte[] imageData) {

        sanitiseSpeedForTransmission(photoPing.getTripPoints());

        HttpHeaders requestHeaders = initAndSetHeaders();
        requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        Gson gson = new Gson();
        String thePhotoTripPoint = gson.toJson(photoPing);

        MultiValueMap<String, Object> multiValues = new LinkedMultiValueMap<>();

        // Wrapping the JSON string in an HttpEntity with its own headers labels that part as
        // application/json instead of plain text.
        final HttpHeaders dataHeader = new HttpHeaders();
        dataHeader.setContentType(MediaType.APPLICATION_JSON);

        final HttpEntity<String> dataEntity = new HttpEntity<>(thePhotoTripPoint, dataHeader);

        multiValues.add("ping", dataEntity);

        FormHttpMessageConverter converter = new FormHttpMessageConverter();

        GsonHttpMessageConverter gsonHttpMessageConverter = new GsonHttpMessageConverter();
        converter.addPartConverter(gsonHttpMessageConverter);

        if (imageData != null) {
            multiValues.add("image.1", imageData);
            ByteArrayHttpMessageConverter byteArrayHttpMessageConverter = new ByteArrayHttpMessageConverter();
            byteArrayHttpMessageConverter.setSupportedMediaTypes(Arrays.asList(MediaType.IMAGE_JPEG));
            converter.addPartConverter(byteArrayHttpMessageConverter);
        }

        HttpEntity<?> requestEntity = new HttpEntity<>(multiValues, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        restTemplate.getMessageConverters().add(converter);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(POST_COMMENT_URI, baseServiceUrl);

        ResponseEntity<IncidentPhotoResponse> photoResponseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, IncidentPhotoResponse.class);

        return photoResponseEntity.getBody();
    }

    private static final String VESSEL_CHECKLIST_URI = ServiceClient.MOBILE_BASE + "users/%s/vessels/%s/checklist";
    /**
     * The arguments are vesselId, userId, but the path puts userId first. A null entity becomes a
     * RuntimeException rather than a null return.
     */
    public VesselChecklist getCheckLists(String vesselId, String userId) {
        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(VESSEL_CHECKLIST_URI, baseServiceUrl, userId, vesselId);

        ResponseEntity<VesselChecklist> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, VesselChecklist.class);

        if (responseEntity == null) {
            throw new RuntimeException("Failed to get a response from the checklist service.");
        }

        VesselChecklist checklists = responseEntity.getBody();

        return checklists;
    }

    private static final String ICE_URI = MOBILE_BASE + "users/%s/ice";
    /**
     * POSTs to the user's ice path. updateIce uses the same path with PUT, and deleteIce appends
     * the entry id. Returns null if there is no entity.
     */
    public Ice addIce(String userId, Ice ice) throws ServiceException {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(ice, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(ICE_URI, baseServiceUrl, userId);

        ResponseEntity<Ice> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, Ice.class);

        return (responseEntity != null ? responseEntity.getBody() : null);

    }

    private static final String DELETE_ICE_URI = MOBILE_BASE + "users/%s/ice/%s";
    /**
     * No converter or response type is given, so success is only the absence of an exception.
     */
    public void deleteIce(String userId, String iceId) {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String theUrl = String.format(DELETE_ICE_URI, baseServiceUrl, userId, iceId);

        restTemplate.exchange(theUrl, HttpMethod.DELETE, requestEntity, null);

    }

    /**
     * The PUT counterpart of addIce on the same ICE_URI; returns the server's copy, or null if
     * there is no entity.
     */
    public Ice updateIce(String userId, Ice ice) {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(ice, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(ICE_URI, baseServiceUrl, userId);

        ResponseEntity<Ice> responseEntity = restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, Ice.class);

        return (responseEntity != null ? responseEntity.getBody() : null);
    }

    private static final String PERFORMANCE_BATCH_UPLOAD_URI = ServiceClient.MOBILE_BASE + "performanceping";
    /**
     * Posts one batch of a trip as JSON text, with the batch total and batch id in custom headers,
     * e.g. totalBatchCount 3 sends "X-jalmeria-batch-total: 3". Speeds are normalised first, as in
     * ping, but this call uses the ordinary timeout and lets exceptions propagate.
     */
    public String uploadPerformanceTripBatch(Ping ping, int totalBatchCount, String userId, String batchId) {

        sanitiseSpeedForTransmission(ping.getTripPoints());

        HttpHeaders requestHeaders = initAndSetHeaders();
        requestHeaders.set("X-jalmeria-batch-total", String.valueOf(totalBatchCount));
        requestHeaders.set("X-jalmeria-batch-id", batchId);

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(ping);
        HttpEntity<?> requestEntity = new HttpEntity<>(jsonRequest, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String theUrl = String.format(PERFORMANCE_BATCH_UPLOAD_URI, baseServiceUrl);

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, String.class);

        return (responseEntity != null ? responseEntity.getBody() : null);
    }

    private static final String PHONE_VERIFICATION_URI = ServiceClient.MOBILE_BASE + "users/%s/phone";
    /**
     * PUTs the request as Gson JSON text and returns the response body as a String, or null if
     * there is no entity.
     */
    public String updatePhoneNumber(String userId, VerifyPhoneNumberRequest verifyPhoneNumberRequest) {
        HttpHeaders requestHeaders = initAndSetHeaders();

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(verifyPhoneNumberRequest);

        String theUrl = String.format(PHONE_VERIFICATION_URI, baseServiceUrl, userId);

        HttpEntity<?> requestEntity = new HttpEntity<>(jsonRequest, requestHeaders);

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, String.class);

        return (responseEntity != null ? responseEntity.getBody() : null);
    }

    private static final String JALMERIA_DIAGNOSTIC_LOG_URI = MOBILE_BASE + "logs/%s";
    /**
     * Sends events as the raw request body; the path is keyed by the stored device id rather than
     * a user id.
     */
    public void log(final String events) {

        HttpHeaders requestHeaders = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        HttpEntity<?> requestEntity = new HttpEntity<>(events, requestHeaders);
        final String theUrl = String.format(JALMERIA_DIAGNOSTIC_LOG_URI, baseServiceUrl, DelphinusApplication.getStoredDeviceId());
        restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, String.class);

    }

    private static final String CHANGE_PASSWORD_URI = MOBILE_BASE + "users/%s/password";
    /**
     * Both passwords travel in the JSON body. The path takes the signed-in user's id, read
     * directly, so a signed-in user must exist here and in changeEmail, updateMember and
     * deleteMember. The Basic credentials still come from the stored preferences.
     */
    public void changePassword(String oldPassword, String newPassword) {

        ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(oldPassword, newPassword);
        HttpHeaders httpHeaders = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(changePasswordRequest);
        HttpEntity<?> requestEntity = new HttpEntity<Object>(jsonRequest, httpHeaders);
        final String theUrl = String.format(CHANGE_PASSWORD_URI, baseServiceUrl, DelphinusApplication.getSignedInUser().getUserId());
        restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, null);
    }

    private static final String CHANGE_EMAIL_URI = MOBILE_BASE + "users/%s/username/%s";
    /**
     * The new email appears both in the path and in the JSON body.
     */
    public void changeEmail(String newEmail) {

        ChangeEmailRequest changeEmailRequest = new ChangeEmailRequest(newEmail);
        HttpHeaders httpHeaders = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(changeEmailRequest);
        HttpEntity<?> requestEntity = new HttpEntity<Object>(jsonRequest, httpHeaders);
        final String theUrl = String.format(CHANGE_EMAIL_URI, baseServiceUrl, DelphinusApplication.getSignedInUser().getUserId(), newEmail);
        restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, null);
    }

    private static final String UPDATE_USER_URI = MOBILE_BASE + "users/%s";
    /**
     * Shares its URL with deleteMember: PUT here updates, while DELETE there removes.
     */
    public void updateMember(UpdateMemberRequest updateMemberRequest) {

        HttpHeaders httpHeaders = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(updateMemberRequest);
        HttpEntity<?> requestEntity = new HttpEntity<Object>(jsonRequest, httpHeaders);
        final String theUrl = String.format(UPDATE_USER_URI, baseServiceUrl, DelphinusApplication.getSignedInUser().getUserId());
        restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, null);
    }

    /**
     * Sends the password in a JSON body on a DELETE request to the signed-in user's own URL.
     */
    public void deleteMember(String password) {

        DeleteUserRequest deleteUserRequest = new DeleteUserRequest(password);
        HttpHeaders httpHeaders = initAndSetHeaders();
        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(deleteUserRequest);
        HttpEntity<?> requestEntity = new HttpEntity<Object>(jsonRequest, httpHeaders);
        final String theUrl = String.format(UPDATE_USER_URI, baseServiceUrl, DelphinusApplication.getSignedInUser().getUserId());
        restTemplate.exchange(theUrl, HttpMethod.DELETE, requestEntity, null);

    }

    private static final String SAR_AIS_URI = "%sapix/ais/json";
    /**
     * Fetches text from the alt base and renames keys and type names by plain string replacement,
     * so "geometries" becomes "features" and "GeometryCollection" becomes "FeatureCollection"
     * anywhere in the text, values included. Parsing or encoding failures are printed and yield
     * null rather than an exception, and a null entity also yields null.
     */
    public JSONObject getSARAISData() {

        JSONObject sarAisData = null;

        HttpHeaders httpHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(httpHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String theUrl = String.format(SAR_AIS_URI, altBaseServiceUrl);

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, String.class);

        if (responseEntity != null) {
            try {
                String dataStr = new String(responseEntity.getBody().getBytes("UTF-8"), "UTF-8");
                dataStr = dataStr.replace("\"geometries\"", "\"features\"");
                dataStr = dataStr.replace("\"GeometryCollection\"", "\"FeatureCollection\"");
                sarAisData = new JSONObject(dataStr);
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }
        }

        return sarAisData;

    }

    private static final String FLAG_ALPHA_URI = "%sapi/mobile/flagalphas";
    /**
     * Reads text from the alt base and parses it as a JSONArray. Parse or encoding failures become
     * GeneralException, while a null entity returns null.
     */
    public JSONArray getFlagAlphaData() throws GeneralException {

        JSONArray flagAlphaData = null;

        HttpHeaders httpHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(httpHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);

        String theUrl = String.format(FLAG_ALPHA_URI, altBaseServiceUrl);

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, String.class);

        if (responseEntity != null) {
            try {
                // Turns each char back into one ISO-8859-1 byte and decodes those bytes as UTF-8.
                // Text whose UTF-8 bytes were read as one char per byte is rejoined this way:
                // bytes C3 A9 read as two chars become é.
                String dataStr = new String(responseEntity.getBody().getBytes("ISO-8859-1"), "UTF-8");
                flagAlphaData = new JSONArray(dataStr);
            } catch (JSONException je) {
                je.printStackTrace();
                throw new GeneralException("JSON Error with response from server for Flag Alpha feed \n" + je);
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
                throw new GeneralException("UnSupported Encoding \n" + uee);
            }

        }

        return flagAlphaData;

    }

    private static final String MESSAGE_CENTRE_URI = "%sapix/admin/messagecentre";
    /**
     * Appends only the non-null filters as query parameters, after a leading "?" and joined with
     * "&". For example, from 10 and latitude 53.2 give "?from=10&latitude=53.2", and all null
     * gives no query string. The body is parsed with Gson, and the result is null if there is no
     * entity.
     */
    public List<JalmeRiaBroadcast> getMessages(Long from, Long to, Double latitude, Double longitude) {
        HttpHeaders httpHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(httpHeaders);

        String theUrl = String.format(MESSAGE_CENTRE_URI, altBaseServiceUrl);

        String urlParams = null;
        if (from != null || to != null || latitude != null || longitude != null) {
            urlParams = "?";
            // Tracks whether a parameter was already written so later ones get a "&"; longitude
            // comes last, so it needs no update.
            boolean paramsExist = false;
            if (from != null) {
                urlParams += "from=" + from;
                paramsExist = true;
            }
            if (to != null) {
                urlParams += (paramsExist? "&" : "") + "to=" + to;
                paramsExist = true;
            }
            if (latitude != null) {
                urlParams += (paramsExist? "&" : "") + "latitude=" + latitude;
                paramsExist = true;
            }
            if (longitude != null) {
                urlParams += (paramsExist? "&" : "") + "longitude=" + longitude;
            }
        }

        if (urlParams != null) {
            theUrl += urlParams;
        }

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new org.springframework.http.converter.StringHttpMessageConverter());

        ResponseEntity<String> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, String.class);

        List<JalmeRiaBroadcast> broadcasts = null;

        if (responseEntity != null) {

            Gson gson = new Gson();
            // For a Collection type, Gson creates an ArrayList, so the result can be held as a
            // List.
            Type collectionType = new TypeToken<Collection<JalmeRiaBroadcast>>(){}.getType();
            broadcasts = gson.fromJson(responseEntity.getBody(), collectionType);

        }

        return broadcasts;
    }

    private static final String DELETE_INDIVIDUAL_TRIP_URI = MOBILE_BASE + "users/%s/%s";
    /**
     * Sends nothing when no user is signed in; otherwise it DELETEs the trip under that user's id
     * without reading a reply.
     */
    public void deleteTrip(String tripId) {
        HttpHeaders httpHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(httpHeaders);
        User user = DelphinusApplication.getSignedInUser();
        if (user != null) {
            final String theUrl = String.format(DELETE_INDIVIDUAL_TRIP_URI, baseServiceUrl, user.getUserId(), tripId);
            DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
            restTemplate.exchange(theUrl, HttpMethod.DELETE, requestEntity, null);
        }
    }

    private static final String UPDATE_ICE_ACTIVITY_URI = MOBILE_BASE + "users/%s/turn_onoff_ice";
    /**
     * Like deleteTrip, it does nothing when no user is signed in; otherwise it PUTs the request
     * under that user's id.
     */
    public void updateIceActive(UpdateIceListRequest updateIceListRequest) {
        HttpHeaders httpHeaders = initAndSetHeaders();
        HttpEntity<UpdateIceListRequest> requestEntity = new HttpEntity<>(updateIceListRequest, httpHeaders);
        User user = DelphinusApplication.getSignedInUser();
        if (user != null) {
            final String theUrl = String.format(UPDATE_ICE_ACTIVITY_URI, baseServiceUrl, user.getUserId());
            DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
            restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
            restTemplate.exchange(theUrl, HttpMethod.PUT, requestEntity, null);
        }
    }

    /**
     * Takes a complete URL rather than a template and passes a null entity, so none of the
     * initAndSetHeaders headers, credentials included, are sent.
     */
    public TilesetMetadata getTilesetMetadata(String tilesetMetaDataUrl) {

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        ResponseEntity<TilesetMetadata> responseEntity = restTemplate.exchange(tilesetMetaDataUrl, HttpMethod.GET, null, TilesetMetadata.class);

        return (responseEntity.getBody());

    }

    /**
     * Asset URLs start at "asset/" on baseServiceUrl with no "mobile/" segment, e.g. base "B/" and
     * asset id "7" give "B/asset/7/create_or_link".
     */
    private static final String ASSET_BASE = "%sasset/";
    private static final String CREATE_OR_LINK_ASSET = ASSET_BASE + "%s/create_or_link";
    /**
     * Addressed by getAssetId(), while updateAsset and removeAsset use get_id(), so the asset
     * needs the matching id set for each call.
     */
    public Asset addAsset(Asset asset) throws ServiceException {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(asset, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(CREATE_OR_LINK_ASSET, baseServiceUrl, asset.getAssetId());

        ResponseEntity<Asset> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, Asset.class);

        return (responseEntity != null ? responseEntity.getBody() : null);
    }

    private static final String UPDATE_ASSET= ASSET_BASE + "%s";
    /**
     * A POST, not a PUT, to "asset/" plus the _id. Returns the server's copy, or null if there is
     * no entity.
     */
    public Asset updateAsset(Asset asset) throws ServiceException {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(asset, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(UPDATE_ASSET, baseServiceUrl, asset.get_id());

        ResponseEntity<Asset> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, Asset.class);

        return (responseEntity != null ? responseEntity.getBody() : null);
    }

    private static final String REMOVE_OR_UNLINK_ASSET = ASSET_BASE + "%s";
    /**
     * A DELETE with the asset as the body; the Asset response is parsed but discarded.
     */
    public void removeAsset(Asset asset) throws ServiceException {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(asset, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(REMOVE_OR_UNLINK_ASSET, baseServiceUrl, asset.get_id());

        restTemplate.exchange(theUrl, HttpMethod.DELETE, requestEntity, Asset.class);

    }

    private static final String CHECK_ASSET = ASSET_BASE + "%s/check";
    /**
     * Maps outcomes to exceptions. A 2xx returns normally, and a 304 gives AssetNotChecked.
     * Wrapped status errors give AssetUnconnected for 404, AssetNotChecked for 304 and
     * NoSuchAssetType for 501. Any other status becomes a ServiceException carrying the code, e.g.
     * 500 becomes ServiceException(500, ...). A RestClientException without a status cause becomes
     * a ServiceException with the cause.
     */
    public void checkAsset(AssetCheck assetCheck) throws ServiceException, AssetUnconnected, AssetNotChecked, NoSuchAssetType {

        HttpHeaders requestHeaders = initAndSetHeaders();
        HttpEntity<?> requestEntity = new HttpEntity<>(assetCheck, requestHeaders);

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        String theUrl = String.format(CHECK_ASSET, baseServiceUrl, assetCheck.getAssetId());

        try {
            // A 304 is no error for RestTemplate. Error statuses (a 501 too) arrive wrapped by DelphinusRestTemplate.
            if (restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, Asset.class).getStatusCode() == HttpStatus.NOT_MODIFIED) {
                throw new AssetNotChecked();
            }
        } catch (RestClientException restClientException) {
            // Only a status exception found as the cause is mapped; one caught directly, or with a
            // null status, falls through to the generic ServiceException below.
            if (restClientException.getCause() instanceof HttpStatusCodeException) {
                HttpStatusCodeException clientErrorException = (HttpStatusCodeException) restClientException.getCause();
                if (clientErrorException.getStatusCode() != null) {
                    if (clientErrorException.getStatusCode() == HttpStatus.NOT_FOUND) {
                        throw new AssetUnconnected();
                    } else if (clientErrorException.getStatusCode() == HttpStatus.NOT_MODIFIED) {
                        throw new AssetNotChecked();
                    } else if (clientErrorException.getStatusCode() == HttpStatus.NOT_IMPLEMENTED) {
                        throw new NoSuchAssetType();
                    } else {
                        throw new ServiceException(clientErrorException.getStatusCode().value(), "Error checking an asset");
                    }
                }
            }
            throw new ServiceException("Error checking an asset", restClientException);
        }

    }

    private static final String GET_ASSETS = ASSET_BASE + "user/%s";
    /**
     * Reads an Asset array and wraps it with Arrays.asList, which gives a fixed-size list; a null
     * entity gives an empty ArrayList instead.
     */
    public List<Asset> getUserAssets(String userId) throws ServiceException {
        HttpHeaders requestHeaders = initAndSetHeaders();

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpEntity<?> requestEntity = new HttpEntity<>(requestHeaders);

        String theUrl = String.format(GET_ASSETS, baseServiceUrl, userId);

        ResponseEntity<Asset[]> responseEntity = restTemplate.exchange(theUrl, HttpMethod.GET, requestEntity, Asset[].class);

        return (responseEntity == null ? new ArrayList<Asset>() : Arrays.asList(responseEntity.getBody()));
    }

    private static final String SHARE_POINT = MOBILE_BASE + "sharePoint";
    /**
     * Returns only the token of the parsed SharePointResponse, so the body must be present, since
     * getToken is called on it directly.
     */
    public String getSharePoint(SharePointRequest sharePointRequest) {

        HttpHeaders requestHeaders = initAndSetHeaders();

        DelphinusRestTemplate restTemplate = getRestTemplate(connectionTimeout);
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        HttpEntity<?> requestEntity = new HttpEntity<>(sharePointRequest, requestHeaders);

        String theUrl = String.format(SHARE_POINT, baseServiceUrl);

        ResponseEntity<SharePointResponse> responseEntity = restTemplate.exchange(theUrl, HttpMethod.POST, requestEntity, SharePointResponse.class);

        return responseEntity.getBody().getToken();
    }

    /**
     * Reads username and password from AppPreferences on every call, so newly stored credentials
     * take effect on the next request without rebuilding the client.
     */
    private HttpHeaders initAndSetHeaders() {
        AppPreferences appPreferences = AppPreferences.getInstance();
        return initAndSetHeaders(appPreferences.getUsername(), appPreferences.getPassword());
    }

    /**
     * Builds the headers shared by nearly all calls: JSON Accept, JSON Content-Type with UTF-8,
     * Connection: Close, Basic authentication from the given pair, and Accept-Language of language
     * plus full locale, e.g. en_IE gives "en,en_IE". Callers that send multipart or expect text
     * override Content-Type or Accept afterwards.
     */
    private HttpHeaders initAndSetHeaders(final String username, final String password) {
        final HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // Added as a raw header value; a later setContentType, as in addVessel and postPhoto,
        // replaces it.
        requestHeaders.add("Content-Type", "application/json; charset=UTF-8");
        requestHeaders.set("Connection", "Close");

        HttpAuthentication httpAuthentication = new HttpBasicAuthentication(username, password);
        requestHeaders.setAuthorization(httpAuthentication);

        Locale locale = DelphinusApplication.getLocale();
        requestHeaders.setAcceptLanguage(locale.getLanguage() + "," + locale.toString());

        return requestHeaders;
    }

    /**
     * Makes a new template on each call, so each method's converters and its timeout apply to that
     * request alone; the parameter shadows the field of the same name.
     */
    private DelphinusRestTemplate getRestTemplate(int connectionTimeout) {
        return new DelphinusRestTemplate(connectionTimeout);
    }

    /**
     * Replaces the base URL used for the main service calls.
     */
    public void setBaseServiceUrl(String baseServiceUrl) {
        // Only baseServiceUrl changes; calls built on altBaseServiceUrl (ping, SAR AIS, flag
        // alpha, message centre) keep the resource value. On the shared instance, the change
        // applies to every later caller of getInstance.
        this.baseServiceUrl = baseServiceUrl;
    }

}
