/*
 * Draws a recorded performance trip on a map and replays it with an animated marker. drawLine
 * converts the trip's pings into map points, draws the white route, the fastest-ping marker and
 * the fastest five- and one-minute segments, then creates hidden playback markers.
 * showPlayControls slides the summary buttons away, swaps the data fields to per-ping values and
 * builds latLngQueue. After that, the play toggle, forward, rewind and map taps all feed animate,
 * which chains itself one ping at a time through MarkerAnimation until the queue runs out. These
 * paths share selectedPointIdx, queueExhausted, playForward, playSpeedMultipler and one stateful
 * toggle listener, and hidePlayControls puts back every position and text that showPlayControls
 * saved.
 */
package ie.velvinor.delphinus.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.animation.PausableRotateAnimation;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.latlnginterpolation.LatLngInterpolator;
import ie.velvinor.delphinus.latlnginterpolation.MarkerAnimation;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.BlueDotInfoMarker;
import ie.velvinor.delphinus.view.Scrobbler;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.maps.android.PolyUtil;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpBasicAuthentication;

import jalmeria.R;

public class PerformanceTripSummaryPresenter extends AbstractTripSummaryPresenter {
	
	private static final String TAG = PerformanceTripSummaryPresenter.class.getSimpleName();
	
	/**
	 * Padding passed to zoomToSpan whenever the camera is fitted to the whole route.
	 */
	private static final int SPAN_PADDING = 110;
	
	private View mapTypeBtnContainer;
	private LinearLayout incidentPhotoContainer;
	private WebView incidentPhotoWebView;
	private TextView incidentPhotoDateTime;
	private TextView incidentPhotoLocation;
	
	/**
	 * Expected as "start,end" ping indexes; drawFastestSegmentFor parses the first two
	 * comma-separated values and uses them as copyOfRange bounds with the end excluded.
	 */
	private String fastestOneMinSegmentIdxs;
	private String fastestFiveMinSegmentIdxs;
	
	private PerformanceTrip performanceTrip;
	
	private Marker playDotMarker;
	private Marker infoMarker;
	
	private ToggleButton playButton;
	private TypefacedTextView elapsedPlayTimeTV; 
	private TypefacedTextView playSpeedIndicator;
	private ImageView playSpeedIndicatorCircle;
	
	private ImageButton shareButton;
	private ImageButton tripAnalyticsButton;
	
	private ImageButton doneButton;
	
	private ImageButton donateBtn;
	private boolean donateAvailable;
	
	private View summaryContainer;
	
	private int screenWidth;
	private int screenHeight;
	
	private LinearLayout donateContainer;
	
	private IconGenerator iconGenerator;
	
	/**
	 * Any callbacks or messages pending on this handler are dropped in hidePlayControls.
	 */
	private Handler delayedMarkerAnimationHandler;
	
	private Scrobbler scrobbler;
	
	private String defaultChronoValue;
	
	/**
	 * One point per ping in the same order as pings, so an index into one array is an index into
	 * the other.
	 */
	private LatLng[] pingsToRenderLng;
	
	/**
	 * A fresh copy of pingsToRenderLng is built on each showPlayControls; animate looks points up
	 * by index and treats an index outside its size as the end of playback. It is set to null on
	 * hide.
	 */
	private LinkedList latLngQueue;
	
	private View tripSummaryContainer;
	
	/**
	 * These positions are captured in showPlayControls before each view slides away, and
	 * hidePlayControls animates the views back to them.
	 */
	private float analyticsButtonOrigX;
	private float shareButtonOrigX;
	private float doneButtonOrigY;
	private float donateContainerY;
	private float summaryContainerOrigY;
	/**
	 * -1 means not yet captured; it is read only once so that later calls never save the panel's
	 * off-screen position.
	 */
	private float playControlsOrigY = -1;
	
	private View doneButtonContainer;
	private View playControlsPanel;
	
	/**
	 * Index of the route point the user tapped while stopped, or -1 when there is none; play
	 * resumes from the point after it.
	 */
	private int selectedPointIdx = -1;

	/**
	 * Summary texts saved before showPlayControls overwrites the four data fields with per-ping
	 * values, and restored on hide.
	 */
	private String origDataFieldValue1;
	
	private String origDataFieldValue2;

	private String origDataFieldValue3;
	
	private String origDataFieldValue4;
	
	private StatefulOnCheckChangedListener statefulOnCheckChangedListener;

	
	/**
	 * Set when playback runs off either end of the queue, or when the last point is tapped; the
	 * toggle listener then restarts from the first ping instead of resuming.
	 */
	private boolean queueExhausted = false;
	
	/**
	 * Time of the first ping; elapsed playback labels subtract it from each ping's time.
	 */
	private long base;
	/**
	 * Playback speed stays within 1x to 20x.
	 */
	private static final int MIN_PLAY_SPEED_MULTIPLER = 1;
	private static final int MAX_PLAY_SPEED_MULTIPLER = 20;
	/**
	 * Milliseconds for one turn of the speed indicator at 1x; the duration is divided by the
	 * multiplier, so 4x gives 1000 ms.
	 */
	private static final long DEFAULT_ROTATION_SPEED = 4000;
	
	private int playSpeedMultipler = 1;
	//true => play forward, false => reverse
	private boolean playForward = true;
	
	public PerformanceTripSummaryPresenter() {
		// new Handler() binds to the Looper of the thread that builds the presenter.
		delayedMarkerAnimationHandler = new Handler();
	}
	
	public PerformanceTripSummaryPresenter(ITripSummaryView view) {
		super();
		this.tripSummaryView = view;
		delayedMarkerAnimationHandler = new Handler();
	}

	@Override
	protected String getTripSummaryDate() {
		return DateTimeFormatter.formatToDDMMYYYY(tripStartDateTime);
	}

	@Override
	protected void drawLine() {	
		// Must run first, because drawFastestMarker and the segment drawing index into this array.
		pingsToRenderLng = MapHelper.singlePingsToLatLngs(pings);
		// The default chronometer text must be loaded before setUpPlayAnimation, because the
		// initial info bubble shows it.
		defaultChronoValue = DelphinusApplication.getContext().getResources().getString(R.string.chronometerDefaultValue);
		drawFastestMarker(pings);
		// Start and end coordinates are recorded only when the route has at least one point.
		if (pingsToRenderLng != null && pingsToRenderLng.length > 0) {
			final LatLng startLatLng = pingsToRenderLng[0];
			super.startPointCoords = new String[]{String.valueOf(startLatLng.latitude), String.valueOf(startLatLng.longitude)};
			final LatLng endLatLng = pingsToRenderLng[pingsToRenderLng.length - 1];
			super.endPointCoords = new String[]{String.valueOf(endLatLng.latitude), String.valueOf(endLatLng.longitude)};
		}
		// The main route sits at z-index 10, just below the fastest segments at 11.
		PolylineOptions mainPolyLineOptions = new PolylineOptions().add(pingsToRenderLng)
				.width(MapHelper.getPolyLineWidthInPixels(R.integer.polyLineWidth))
				.color(Color.WHITE).zIndex(10).geodesic(true);
		googleMap.addPolyline(mainPolyLineOptions);
		// Both segments share one z-index above the main line, so the one-minute segment, drawn
		// later, shows over the five-minute one.
		drawFastestSegmentFor(pingsToRenderLng, fastestFiveMinSegmentIdxs, Color.rgb(153, 153,  153), 4);
		drawFastestSegmentFor(pingsToRenderLng, fastestOneMinSegmentIdxs, Color.rgb(251, 234, 50), 3);
		// Creates the hidden playback markers and fills the end-time label and the scrobbler
		// before any controls are shown.
		setUpPlayAnimation();
		zoomToSpan(pingsToRenderLng, SPAN_PADDING);
	}
	
	private GoogleMap.OnMapClickListener createOnMapClickListener() {
		// Building a new listener also clears any earlier tap selection, so each time taps are
		// enabled again they start with no point selected.
		selectedPointIdx = -1;
		final GoogleMap.OnMapClickListener listener = new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Returns the index of a route point near the tap, within tolerance 5.0, or -1
				// when the tap is off the path.
				final int selectedLatLngIdx = PolyUtil.isLocationOnPath(latLng, Arrays.asList(pingsToRenderLng), true, 5.0);
				Log.i(TAG, "Touched point: " + latLng.toString() + " on path: " + selectedLatLngIdx);
				if (selectedLatLngIdx != -1) {
					// A tap resets playback to 1x forward and removes the spinning indicator, so
					// the next play starts a new indicator.
					clearSpeedIndicator();
					selectedPointIdx = selectedLatLngIdx;
					playSpeedMultipler = MIN_PLAY_SPEED_MULTIPLER;
					playForward = true;
					// Tapping the final point counts as reaching the end, so the toggle listener
					// replays from the start rather than resuming past the last ping.
					if (selectedLatLngIdx == latLngQueue.size() - 1) {
						queueExhausted  = true;
					}
					// jump=true makes a 200 ms move that does not chain on to the next ping.
					animate(selectedPointIdx, null, true);
				}
			}
		};
		return listener;
	}
	
	private void setUpPlayAnimation() {
		// Needs at least one ping, because the first ping places both playback markers.
		final SinglePing singlePing = pings.get(0);
		final LatLng latLng = singlePing.toLatLng();
		iconGenerator = new IconGenerator(DelphinusApplication.getContext());
		iconGenerator.setContentRotation(90);
		iconGenerator.setRotation(270);
		iconGenerator.setBackground(DelphinusApplication.JalmeRiaResources.getResources().getDrawable(R.drawable.bubble_black));
		iconGenerator.setTextAppearance(R.style.PlayTripTextAppearance);
		// Both markers start hidden and become visible only in showPlayControls or
		// resetPlayMarkers.
		addPlayAnimationMarkers(singlePing, latLng, false);
		final SinglePing endSinglePing = pings.get(pings.size() - 1);
		final TypefacedTextView endTimeTV = (TypefacedTextView) playControlsPanel.findViewById(R.id.endTime);
		// Total trip time is the last ping's time minus the first ping's time, shown as hours,
		// minutes and seconds on the end label.
		endTimeTV.setText(MapHelper.elapsedTimeMsToHHMMSS(DateTimeFormatter.parse(endSinglePing.getDateTime()).getTime() - DateTimeFormatter.parse(singlePing.getDateTime()).getTime()));
		elapsedPlayTimeTV = (TypefacedTextView) playControlsPanel.findViewById(R.id.startTime);
		scrobbler = (Scrobbler) playControlsPanel.findViewById(R.id.scrobbler);
		// One scrobbler segment per ping, matching the indexes animate passes to scrobbler.move.
		scrobbler.setSegments(pings.size());
	}
	
	/**
	 * Adds a centred red dot and a speech-bubble marker with the ping's speed and elapsed time at
	 * the same point; a horizontal anchor of 1.08 puts the anchor just past the bubble's right
	 * edge, so the bubble sits to the left of the dot.
	 */
	private void addPlayAnimationMarkers(final SinglePing singlePing, final LatLng latLng, final boolean visible) {
		playDotMarker = googleMap
				.addMarker(new MarkerOptions().icon(MapHelper.createMarkerFromResource(R.drawable.red_dot))
						.position(latLng)
						.anchor(0.5F, 0.5F)
						.visible(visible));
		
		infoMarker = googleMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(MapHelper.printSpeedShortHand(singlePing.getSpeed()) + "\n" + defaultChronoValue)))
			.position(latLng)
			.anchor(1.08F, iconGenerator.getAnchorV())
			.visible(visible));
	}
	
	/**
	 * Marks only the first ping whose isFastest flag equals 1 and then stops; if no ping is
	 * flagged, no marker is drawn.
	 */
	private void drawFastestMarker(List<SinglePing> pings) {
		for (int i = 0; i < pings.size(); i++) {
			final SinglePing singlePing = pings.get(i);
			// Assigned inside the loop, so base is set only when pings is non-empty.
			base = pings.get(0).getTime();
			if (singlePing.getIsFastest() != 1) continue;
			// The view is used as a Context, so it must be an Android Context.
			final BlueDotInfoMarker iw = new BlueDotInfoMarker((Context)tripSummaryView);
			iw.setBackgroundResource(R.drawable.per_pin);
			iw.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			iw.setBase(base);
			// The info graphic is anchored at its bottom-left corner so it rises to the right of
			// the point, and the blue dot below is centred on the same point.
			googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iw.toBitmap(singlePing))).position(pingsToRenderLng[i]).anchor(0f, 1f));
			googleMap.addMarker(new MarkerOptions().icon(MapHelper.createMarkerFromResource(R.drawable.blue_dot))
					.position(pingsToRenderLng[i])
					.anchor(0.5F, 0.5F));
			break;
		}
	}
	
	/**
	 * Null or empty index strings draw nothing. For "10,25", the points with indexes 10 to 24 are
	 * drawn, which is 15 points, at z-index 11 above the white route.
	 */
	private void drawFastestSegmentFor(final LatLng[] pingLatLngs, final String segmentIdxs, final int color, final int width) {
		if (segmentIdxs != null && segmentIdxs.length() > 0) {
			final String[] idx = segmentIdxs.split(",");
			LatLng[] fastSegmentLatLngs = Arrays.copyOfRange(pingLatLngs, Integer.parseInt(idx[0]), Integer.parseInt(idx[1]));
			final PolylineOptions fastestOneMinSegmentMapOptions = new PolylineOptions().add(fastSegmentLatLngs)
					.width(MapHelper.getPolyLineWidthInPixels(width))
					.color(color)
					.zIndex(11)
					.geodesic(true);
			googleMap.addPolyline(fastestOneMinSegmentMapOptions);
		}
	}
	
	@Override
	protected void addTripMarkers() {
		//Do nothing
	}
	
	@Override
	protected List<SinglePing> getTripPings(String tripId) {
		// Performance pings are fetched by the trip's database id, while photo pings are fetched
		// by the trip id passed in.
		performanceTrip = tripDao.getPerformanceTrip(tripId);
		final String databaseId = performanceTrip.get_id();
		final List<SinglePing> pings = tripDao.getAllPerformanceTripPings(databaseId);
		final List<SinglePhotoPing> photoPings = tripDao.getAllIncidentPhotoPings(tripId, true);
		final List<SinglePing> allPings = new ArrayList<SinglePing>();
		// Performance pings come first, then the incident photo pings are appended after them.
		allPings.addAll(pings);
		allPings.addAll(photoPings);
		return allPings;
	}

	@Override
	public void doOnOkClicked() {
		((Context)tripSummaryView).startActivity(new Intent((Context)tripSummaryView, PerformanceModeActivity.class));
	}

	@Override
	public void launchTripAnalytics() {
		// For this presenter, trip analytics means the playback controls.
		showPlayControls();
	}

	@Override
	protected void showIncidentPhoto(String url, String datetime, String location) {
		// Shows the photo panel with date and location labels, then loads the image in the WebView
		// with zoom and fit-to-width settings.
		incidentPhotoContainer.setVisibility(View.VISIBLE);
		incidentPhotoDateTime.setText(String.format(DelphinusApplication.getContext().getString(R.string.incidentPhotoDateLabel), datetime));
		incidentPhotoLocation.setText(String.format(DelphinusApplication.getContext().getString(R.string.incidentPhotoLocationLabel), location));
		final AppPreferences appPreferences = AppPreferences.getInstance();
		final HashMap<String, String> headers = new HashMap<String, String>();
		// The Authorization header goes only with this loadUrl request, built from the stored
		// username and password.
		headers.put("Authorization", getAuthentication(appPreferences));
		incidentPhotoWebView.getSettings().setLoadsImagesAutomatically(true);
		incidentPhotoWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		incidentPhotoWebView.getSettings().setLoadWithOverviewMode(true);
        incidentPhotoWebView.getSettings().setUseWideViewPort(true);
        incidentPhotoWebView.getSettings().setSupportZoom(true);
        incidentPhotoWebView.getSettings().setBuiltInZoomControls(true);
		incidentPhotoWebView.getSettings().setJavaScriptEnabled(true);
		incidentPhotoWebView.loadUrl(url, headers);
	}
	
	private String getAuthentication(AppPreferences appPreferences) {
		HttpBasicAuthentication authentication  = new HttpBasicAuthentication(appPreferences.getUsername(), appPreferences.getPassword());
		// Removes any leading "Authorization: " so only the header value is left, because the map
		// key already names the header.
		return authentication.getHeaderValue().replace("Authorization: ", "");
	}
	
	@Override
	protected void showPlayControls() {
		// A null array means drawLine has not run yet, and then nothing happens.
		if (pingsToRenderLng != null) {
			// The listener is detached before unchecking so that the uncheck does not fire pause;
			// a new listener is attached below.
			if (playButton.isChecked()) {
				playButton.setOnCheckedChangeListener(null);
				playButton.setChecked(false);
			}
			// A fresh queue is built each time the controls open; animate depends on it.
			latLngQueue = new LinkedList<LatLng>(Arrays.asList(pingsToRenderLng));
			// Taps are enabled while playback is stopped, so a point can be picked as the start.
			googleMap.setOnMapClickListener(createOnMapClickListener());
			playButton.setOnCheckedChangeListener(createPlayBtnOnCheckChangedListener());
			final SinglePing ping = pings.get(0);
			dataFieldLabel2.setText(R.string.headingLabel);
			dataFieldLabel3.setText(R.string.accuracyLabel);
			// Each summary value is saved just before it is replaced, so hidePlayControls can
			// restore it.
			origDataFieldValue1 = dataFieldValue1.getText().toString();
			dataFieldValue1.setText(DateTimeFormatter.formatForPerfReports(ping.getDateTime()));
			origDataFieldValue2 = dataFieldValue2.getText().toString();
			dataFieldValue2.setText(MapHelper.printHeading(ping.getHeading()));
			origDataFieldValue3 = dataFieldValue3.getText().toString();
			dataFieldValue3.setText(MapHelper.printHAcc(ping.getHorizontalAccuracy()));
			origDataFieldValue4 = dataFieldValue4.getText().toString();
			dataFieldValue4.setText(MapHelper.printSpeed(ping.getAverageSpeed()));

			shareButtonOrigX = shareButton.getX();
			// The share button slides off the left edge and the analytics button off the right
			// edge; the done and donate containers drop below the screen.
			shareButton.animate().x(shareButton.getWidth() * -1).start();
			
			analyticsButtonOrigX = tripAnalyticsButton.getX();
			tripAnalyticsButton.animate().x(screenWidth + tripAnalyticsButton.getWidth()).start();	
			
			doneButtonOrigY = doneButtonContainer.getY();
			doneButtonContainer.animate().y(screenHeight + doneButton.getHeight()).start();
			
			// The donate Y position is saved even when donate is unavailable, but it only moves
			// when donate is available.
			donateContainerY = donateContainer.getY();
			if (donateAvailable) {
				donateContainer.animate().y(screenHeight + doneButton.getHeight()).start();
			}
			
			summaryContainerOrigY = summaryContainer.getY();
			summaryContainer.animate().y(0).start();
			
			if (playControlsOrigY == -1) {
				playControlsOrigY = playControlsPanel.getY();
			}
			
			// Playback markers become visible, and the camera zooms to level 17 on the starting
			// point.
			playDotMarker.setVisible(true);
			infoMarker.setVisible(true);
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(playDotMarker.getPosition(), 17));
			mapTypeBtnContainer.animate().alpha(1).start();				
			
			// The panel is placed just below the screen, then slid up to its saved Y; the
			// analytics help is offered once the slide ends.
			playControlsPanel.setY(screenHeight);
			playControlsPanel.setVisibility(View.VISIBLE);
			playControlsPanel.animate().y(playControlsOrigY).setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					tripSummaryView.showAnalyticsHelpIfRequired();
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			}).start();
		}
	}

	@Override
	public boolean handleOnBackPressed() {
		boolean handled = false;
		// Back is consumed only while the playback panel is visible: it logs the event and closes
		// the panel. Otherwise false is returned and the caller handles back.
		if (playControlsPanel.getVisibility() == View.VISIBLE) {
			FlurryAgentUtils.logEvent("PlaybackBackButton", ImmutableMap.builder()
					.put("Action", "Pressed").put("CurrentScreen", ((DelphinusActivity)tripSummaryView).getFlurryEvent()).build());
			hidePlayControls();
			handled = true;
		}
		return handled;
	}
	
	@Override
	protected void play(int startIdx, LatLng latLng) {
		FlurryAgentUtils.logEvent("PlaybackPlayButton", ImmutableMap.builder()
				.put("Action", "Pressed").put("CurrentScreen", ((DelphinusActivity)tripSummaryView).getFlurryEvent()).build());
		// Taps are disabled during playback and turned on again by pause or by the end-of-queue
		// cleanup.
		googleMap.setOnMapClickListener(null);
		// Nothing plays unless there are at least two pings, because the first leg runs from ping
		// 0 to ping 1.
		if (pings.size() > 1) {
			// Runs on a fresh start (index 1) or after a tap. A tap on index 7 starts at 8, and
			// latLng is cleared so animate looks up that point in the queue.
			if (startIdx == 1 || selectedPointIdx > -1) {
				if (selectedPointIdx > -1) {
					startIdx = selectedPointIdx + 1;
					latLng = null;
					selectedPointIdx = -1;
				}
				playForward = true;
				playSpeedMultipler = MIN_PLAY_SPEED_MULTIPLER;
				final SinglePing secondPing = pings.get(startIdx);
				final String elapsedPlayTime = MapHelper.elapsedTimeMsToHHMMSS(DateTimeFormatter.parse(secondPing.getDateTime()).getTime() - base);
				// The bubble shows the target ping's speed and its time since the start before the
				// first leg begins.
				infoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(MapHelper.printSpeedShortHand(secondPing.getSpeed()) + "\n" + elapsedPlayTime)));
			}
			showPlaySpeedIndicator();
			animate(startIdx, latLng, false);
		}
	}
	
	
	@Override
	protected MarkerAnimation.MarkerAnimationValueHolder pause() {
		// Pauses the spinning indicator and enables taps again, then returns MarkerAnimation's
		// paused state.
		if (playSpeedIndicatorCircle != null && playSpeedIndicatorCircle.getAnimation() != null) {
			((PausableRotateAnimation)playSpeedIndicatorCircle.getAnimation()).pause();
		}
		googleMap.setOnMapClickListener(createOnMapClickListener());
		return MarkerAnimation.pause();
	}
	
	@Override
	protected void forward() {
		FlurryAgentUtils.logEvent("PlaybackFastForwardButton", ImmutableMap.builder()
				.put("Action", "Pressed").put("CurrentScreen", ((DelphinusActivity)tripSummaryView).getFlurryEvent()).build());
		// Acts only while playing, and not when already at 20x forward.
		if (playButton.isChecked() && (playSpeedMultipler < MAX_PLAY_SPEED_MULTIPLER || !playForward)) {
			//cancel current animation, do some stuff, and then let animation continue
			pause();
			// Playback goes on, so map taps stay ignored.
			googleMap.setOnMapClickListener(null);
			// When already going forward, this index is reused unchanged, so the interrupted leg
			// restarts toward the same target at the higher speed.
			int nextIdx = MarkerAnimation.MarkerAnimationValueHolder.currentIdx;
			// Reversing at any speed switches to forward at 1x: at index 10 this goes to 11.
			if (!playForward) {
				playSpeedMultipler = MIN_PLAY_SPEED_MULTIPLER;
				//do not subtract 1 (reverse), add 1 (forward)
				nextIdx += 1;
				togglePlaySpeedIndicatorDirection(true);
			} else {
				increasePlaySpeed();
			}
			playForward = true;
			//cancelled anim takes precedence
			animate(nextIdx, null, false);
		}
	}
	
	@Override
	protected void rewind() {
		FlurryAgentUtils.logEvent("PlaybackRewindButton", ImmutableMap.builder()
				.put("Action", "Pressed").put("CurrentScreen", ((DelphinusActivity)tripSummaryView).getFlurryEvent()).build());
		// Acts only while playing, and not when already at 20x in reverse.
		if (playButton.isChecked() && (playSpeedMultipler < MAX_PLAY_SPEED_MULTIPLER || playForward)) {
			//cancel current animation, do some stuff, and then let animation continue
			pause();
			// Playback goes on, so map taps stay ignored.
			googleMap.setOnMapClickListener(null);
			int nextIdx = MarkerAnimation.MarkerAnimationValueHolder.currentIdx;
			// Playing forward at any speed switches to reverse at 1x: at index 10 this goes to 9;
			// already reversing only raises the speed.
			if (playForward) {
				playSpeedMultipler = MIN_PLAY_SPEED_MULTIPLER;
				//do not add 1 (forward), subtract 1 (reverse)
				nextIdx -= 1;
				togglePlaySpeedIndicatorDirection(false);
			} else {
				increasePlaySpeed();
			}
			playForward = false;
			//cancelled anim takes precedence
			animate(nextIdx, null, false);
		}
	}
	
	private void showPlaySpeedIndicator() {
		// A paused spin resumes where it stopped; otherwise a new spin starts at the current
		// multiplier and the label appears.
		if (playSpeedIndicatorCircle.getAnimation() != null) {
			((PausableRotateAnimation)playSpeedIndicatorCircle.getAnimation()).resume();
		} else {
			playSpeedIndicatorCircle.startAnimation(createRotationAnimation(true));
			playSpeedIndicatorCircle.setVisibility(View.VISIBLE);
			playSpeedIndicator.setText("x" + playSpeedMultipler);	
			playSpeedIndicator.setVisibility(View.VISIBLE);
		}		
	}
	
	private void togglePlaySpeedIndicatorDirection(boolean playForward) {
		// Requires an indicator animation to be running, which play sets up before forward or
		// rewind can act.
		playSpeedIndicatorCircle.getAnimation().cancel();
		playSpeedIndicatorCircle.startAnimation(createRotationAnimation(playForward));
		playSpeedIndicatorCircle.setVisibility(View.VISIBLE);
		playSpeedIndicator.setText("x" + playSpeedMultipler);	
		playSpeedIndicator.setVisibility(View.VISIBLE);
	}
	
	private Animation createRotationAnimation(boolean playForward) {
		float fromDegrees = 0F;
		float toDegrees = 360F;
		// Reverse swaps the angles so the circle turns the other way.
		if (!playForward) {
			fromDegrees = 360F;
			toDegrees = 0F;
		}
		//Using a pausable animation here is a bit of hack/overkill, but it works!
		final PausableRotateAnimation rotateAnimation = new PausableRotateAnimation(fromDegrees, 
				toDegrees, PausableRotateAnimation.RELATIVE_TO_SELF, 0.5f, PausableRotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		// Integer division of a long: at 3x this gives 1333 ms per turn.
		rotateAnimation.setDuration(DEFAULT_ROTATION_SPEED / playSpeedMultipler);
		rotateAnimation.setFillEnabled(true);
		// Fill after keeps the last angle shown when the spin is cancelled.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		return rotateAnimation;
	}
	
	@Override
	protected void doDetach() {
		// playButton must already be set through setPlayControlsPanel.
		playButton.setOnCheckedChangeListener(null);		
		if (playControlsPanel != null) {
			playControlsPanel.findViewById(R.id.hidePlayControls).setOnClickListener(null);
			playControlsPanel.findViewById(R.id.rewind).setOnClickListener(null);
			playControlsPanel.findViewById(R.id.forward).setOnClickListener(null);
		}
		// Detaches the listeners held by MarkerAnimation so no callbacks fire after detach.
		MarkerAnimation.removeListeners();
	}
	 
	/**
	 * Steps the speed through 1, 2, 4, 6 and on up to 20, so the cap is reached exactly. Returns
	 * true only when the speed changed.
	 */
	private boolean increasePlaySpeed() {
		boolean animateForward = false;
		if (playSpeedMultipler < MAX_PLAY_SPEED_MULTIPLER) {
			animateForward = true;
			if (playSpeedMultipler == 1) {
				playSpeedMultipler += 1;
			} else {
				playSpeedMultipler += 2;
			}
			((PausableRotateAnimation)playSpeedIndicatorCircle.getAnimation()).pause();
			playSpeedIndicatorCircle.getAnimation().setDuration(DEFAULT_ROTATION_SPEED / playSpeedMultipler);
			((PausableRotateAnimation)playSpeedIndicatorCircle.getAnimation()).resume();
			playSpeedIndicator.setText("x" + playSpeedMultipler);
		}
		return animateForward;
	}
	
	/**
	 * Moves the marker and camera to the point at idx, or to latLng when one is given. When not
	 * jumping, the end of each move starts the next index in the current direction. An index
	 * outside the queue, such as size going forward or -1 going back, leads to the cleanup branch.
	 */
	private void animate(final int idx, LatLng latLng, final boolean jump) {
		if (latLng == null && idx >= 0 && idx < latLngQueue.size()) {
			latLng = (LatLng) latLngQueue.get(idx);
		}
		if (latLng != null) {
			final int duration;
			if (jump) {
				duration = 200; //quick enough!
			} else {
				// Forward uses ping idx's time since the previous ping, which is the leg just
				// being drawn. Reverse uses ping idx+1 because it retraces the leg from idx to
				// idx+1. For example, 3000 ms at 4x gives 750 ms.
				duration = (int) (pings.get(playForward ? idx : idx + 1).getTimeSinceLastPing() * (1/(double) playSpeedMultipler));
			}
			
			//this will stop anim from erroring out at the end of the queue
			final int finalDuration = duration <= 0 ? 1 : duration;
			
			// The camera keeps its zoom and tilt, turns to the ping's bearing and moves over the
			// same duration as the marker, so it follows the dot.
			final CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder(googleMap.getCameraPosition());
			
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder
					.bearing(pings.get(idx).getFinalBearing())
					.target(latLng).build()), finalDuration, new GoogleMap.CancelableCallback() {
				
				@Override
				public void onFinish() {
				}
				@Override
				public void onCancel() {
				}
			});
			MarkerAnimation.animateMarkerTo(latLng, idx, playDotMarker, infoMarker, latLng, new LatLngInterpolator.Spherical(), new Animator.AnimatorListener() {

				// Each leg has its own flag, so a cancelled leg never chains on; the caller's new
				// animate call takes over instead.
				boolean cancelled = false;
				
				@Override
				public void onAnimationStart(Animator animation) {
					// When a leg starts, the scrobbler, the four data fields, the bubble and the
					// elapsed label all switch to the target ping.
					scrobbler.move(finalDuration, idx);
					final SinglePing ping = pings.get(idx);
					dataFieldValue1.setText(DateTimeFormatter.formatForPerfReports(ping.getDateTime()));
					dataFieldValue2.setText(MapHelper.printHeading(ping.getHeading()));
					dataFieldValue3.setText(MapHelper.printHAcc(ping.getHorizontalAccuracy()));
					dataFieldValue4.setText(MapHelper.printSpeed(ping.getAverageSpeed()));
					final String elapsedPlayTime = MapHelper.elapsedTimeMsToHHMMSS(ping.getTime() - base);
					infoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(MapHelper.printSpeedShortHand(ping.getSpeed()) + "\n" + elapsedPlayTime)));
					elapsedPlayTimeTV.setText(elapsedPlayTime);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					//ignore
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					if (!cancelled && !jump) {
						final int nextIdx = (playForward) ? idx + 1 : idx - 1;
						animate(nextIdx, null, false);
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					// Cancelling also pauses the scrobbler and stops the camera, so neither keeps
					// moving after the marker stops.
					scrobbler.pause();
					googleMap.stopAnimation();
					cancelled = true;
				}
			}, finalDuration);
		} else {
			//cleanup
			clearSpeedIndicator();
			// At the end, play is unchecked with its listener detached so pause does not fire. The
			// listener's resume point is reset to index 1, then reattached, and taps are enabled
			// again.
			playButton.setOnCheckedChangeListener(null);
			playButton.setChecked(false);
			statefulOnCheckChangedListener.reset();
			playButton.setOnCheckedChangeListener(statefulOnCheckChangedListener);
			queueExhausted  = true;
			googleMap.setOnMapClickListener(createOnMapClickListener());
		}
	}
	
	private void clearSpeedIndicator() {
		// The animation is removed as well as cancelled, so the next showPlaySpeedIndicator builds
		// a new spin at the current multiplier.
		if (playSpeedIndicatorCircle.getAnimation() != null) {
			playSpeedIndicatorCircle.getAnimation().cancel();
		}
		playSpeedIndicatorCircle.setAnimation(null);
		playSpeedIndicatorCircle.setVisibility(View.INVISIBLE);
		playSpeedIndicator.setVisibility(View.INVISIBLE);
	}
	
	protected StatefulOnCheckChangedListener createPlayBtnOnCheckChangedListener() {
		// Only one listener is ever created; showPlayControls and the end-of-queue cleanup reuse
		// it.
		if (statefulOnCheckChangedListener == null) {
			statefulOnCheckChangedListener = new StatefulOnCheckChangedListener() {
				// Resume state: playIdx starts at 1, the first leg from ping 0, and playLatLng is
				// the position where playback paused.
				private int playIdx = 1;
				private LatLng playLatLng = null;
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// After playback has ended, a tap before the last point clears the end
						// state and the saved position, so play resumes from the tapped point.
						if (selectedPointIdx > -1 && queueExhausted
								&& selectedPointIdx < latLngQueue.size() - 1) {
							queueExhausted = false;
							playLatLng = null;
						}
						// && binds tighter than ||, so this restarts from the beginning either
						// when a forward run ended and the resume index is 1, or when the tapped
						// point is the last one.
						if (playIdx == 1 && queueExhausted && playForward || selectedPointIdx == latLngQueue.size()-1) {
							resetPlayMarkers();
						} else {
							play(playIdx, playLatLng);
						}
					} else {
						pause();
						// On uncheck, the index and position recorded by MarkerAnimation are saved
						// so the next check resumes there.
						playIdx = MarkerAnimation.MarkerAnimationValueHolder.currentIdx;
						playLatLng = MarkerAnimation.MarkerAnimationValueHolder.currentLatLng;
					}
				}
				public void reset() {
					playIdx = 1;
					playLatLng = null;
				}
			};
		}
		return statefulOnCheckChangedListener;
	}

	/**
	 * Clears selection and end state, recreates both markers visible at the first ping, and flies
	 * the camera there. Playback from index 1 starts only if that camera move finishes, not if it
	 * is cancelled.
	 */
	public void resetPlayMarkers() {
		selectedPointIdx = -1;
		queueExhausted = false;
		elapsedPlayTimeTV.setText(defaultChronoValue);
		scrobbler.reset();
		playDotMarker.remove();
		infoMarker.remove();
		final SinglePing singlePing = pings.get(0);
		LatLng latLng = singlePing.toLatLng();
		addPlayAnimationMarkers(singlePing, latLng, true);
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(playDotMarker.getPosition(), 17), new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				play(1, null);
			}
			@Override
			public void onCancel() {
			}
		});
	}
	
	@Override
	protected void hidePlayControls() {
		// Requires showPlayControls to have run, because the toggle listener is reset below.
		googleMap.setOnMapClickListener(null);
		if (latLngQueue != null) {
			latLngQueue.clear();
			latLngQueue = null;
		}
		selectedPointIdx = -1;
		queueExhausted = false;
		clearSpeedIndicator();
		statefulOnCheckChangedListener.reset();
		// Stops any running marker animation before the markers are hidden and moved back to the
		// first ping.
		MarkerAnimation.cancel();
		scrobbler.reset();
		elapsedPlayTimeTV.setText(defaultChronoValue);
		delayedMarkerAnimationHandler.removeCallbacksAndMessages(null);
		// The summary labels and values are restored in place of the per-ping ones.
		dataFieldLabel2.setText(R.string.estimatedDistanceLabel);
		dataFieldLabel3.setText(R.string.journeyTimeLabel);
		dataFieldValue1.setText(origDataFieldValue1);
		dataFieldValue2.setText(origDataFieldValue2);
		dataFieldValue3.setText(origDataFieldValue3);
		dataFieldValue4.setText(origDataFieldValue4);
		shareButton.animate().x(shareButtonOrigX).start();
		tripAnalyticsButton.animate().x(analyticsButtonOrigX).start();
		mapTypeBtnContainer.animate().alpha(0).start();
		if (donateAvailable) {
			donateContainer.animate().y(donateContainerY).start();
		}
		doneButtonContainer.animate().y(doneButtonOrigY).start();
		summaryContainer.animate().y(summaryContainerOrigY).start();
		playSpeedIndicator.setVisibility(View.INVISIBLE);
		playSpeedIndicator.setText("");
		playSpeedIndicatorCircle.setVisibility(View.INVISIBLE);
		playDotMarker.setVisible(false);
		playDotMarker.setPosition(pingsToRenderLng[0]);
		infoMarker.setVisible(false);
		infoMarker.setPosition(pingsToRenderLng[0]);
		infoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(MapHelper
				.printSpeedShortHand(pings.get(0).getSpeed()) + "\n" + defaultChronoValue)));
		// The camera is fitted to the whole route again, and the panel slides below the screen and
		// is hidden when the slide ends.
		zoomToSpan(pingsToRenderLng, SPAN_PADDING);
		playControlsPanel.animate().y(screenHeight).setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				playControlsPanel.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		}).start();
	}

	public void setPlaySpeedIndicator(TypefacedTextView textView) {
		playSpeedIndicator = textView;
	}

	public void setPlaySpeedIndicatorCircle(ImageView circle) {
		playSpeedIndicatorCircle = circle;
	}
	
	public void setDoneButtonContainer(View container) {
		this.doneButtonContainer = container;
	}
	
	public void setDonateContainer(LinearLayout value) {
		this.donateContainer = value;
	}

	public void setDonateBtn(ImageButton donateBtn) {
		this.donateBtn = donateBtn;
	}

	public void setDonateAvailable(boolean donateAvailable) {
		this.donateAvailable = donateAvailable;
	}

	public void setMapTypeBtnContainer(View mapTypeBtnContainer) {
		this.mapTypeBtnContainer = mapTypeBtnContainer;
	}
	
	public void setIncidentPhotoContainer(LinearLayout incidentPhotoContainer) {
		this.incidentPhotoContainer = incidentPhotoContainer;
	}
	
	public void setIncidentPhotoWebView(WebView incidentPhotoWebView) {
		this.incidentPhotoWebView = incidentPhotoWebView;
	}
	
	public void setIncidentPhotoDateTime(TextView incidentPhotoDateTime) {
		this.incidentPhotoDateTime = incidentPhotoDateTime;
	}
	
	public void setIncidentPhotoLocation(TextView incidentPhotoLocation) {
		this.incidentPhotoLocation = incidentPhotoLocation;
	}
	
	public void setFastestOneMinSegmentIdxs(String fastestOneMinSegmentIdxs) {
		this.fastestOneMinSegmentIdxs = fastestOneMinSegmentIdxs;
	}
	
	public void setFastestFiveMinSegmentIdxs(String fastestFiveMinSegmentIdxs) {
		this.fastestFiveMinSegmentIdxs = fastestFiveMinSegmentIdxs;
	}
	
	public void setDoneButton(ImageButton okButton) {
		this.doneButton = okButton;
	}
	
	public void setShareButton(ImageButton shareButton) {
		this.shareButton = shareButton;
	}
	
	public void setTripAnalyticsButton(ImageButton tripAnalyticsButton) {
		this.tripAnalyticsButton = tripAnalyticsButton;
	}
	
	public void setSummaryContainer(View summaryContainer) {
		this.summaryContainer = summaryContainer;
	}
	
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	
	public void setTripSummaryContainer(View tripSummaryContainer) {
		this.tripSummaryContainer = tripSummaryContainer;
	}
	
	public void setPlayControlsPanel(View playControlsPanel) {
		// A null panel is ignored. This must be called before showPlayControls or doDetach,
		// because it finds playButton and wires the hide, rewind and forward buttons.
		if (playControlsPanel != null) {
			this.playControlsPanel = playControlsPanel;
			this.playControlsPanel.findViewById(R.id.hidePlayControls).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePlayControls();
				}
			});
			
			this.playButton = (ToggleButton) this.playControlsPanel.findViewById(R.id.play);
			
			this.playControlsPanel.findViewById(R.id.rewind).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rewind();
				}
			});
			this.playControlsPanel.findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					forward();
				}
			});
		}
	}

	/**
	 * A check-change listener with resume state that reset puts back to the start of the trip.
	 */
	public static interface StatefulOnCheckChangedListener extends CompoundButton.OnCheckedChangeListener {
		public void reset();
	}
}
