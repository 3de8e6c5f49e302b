/*
 * Shows gym pins on a Google map with a place search box, driven by GymsViewModel. Loading starts
 * from whichever of onMapReady or onResume runs once the map exists and finds nothing loaded. The
 * state observer then redraws the pins on LOADED or shows a retry dialog on FAILED. Tapping a
 * marker saves its pin through AllServices and opens that gym's profile. Choosing a searched place
 * only moves the camera.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.GymPin
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

class GymsFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
    PlaceSelectionListener {

    private var map: GoogleMap? = null
    /**
     * The fragment is the owner, so the model survives configuration changes together with its
     * pins and state. It is lazy, so it is first built in onCreate, where the observer is
     * attached.
     */
    private val viewModel: GymsViewModel by lazy {
        ViewModelProvider(this, GymsViewModel.Factory()).get(GymsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<GymsFragment><onCreate> BEGIN")

        super.onCreate(savedInstanceState)

        // The fragment is the lifecycle owner, so update runs only while the fragment is started,
        // and again with the current state each time it restarts.
        viewModel.state.observe(this) { update() }

        // The check keeps an existing Places client when an earlier instance has already set one
        // up.
        if (!Places.isInitialized()) {
            Log.d("<AuroraBoard>", "<GymsFragment><onCreate> Initializing Places.")
            Places.initialize(requireContext().applicationContext, getString(R.string.google_maps_api_key))
        }

        Log.d("<AuroraBoard>", "<GymsFragment><onCreate> END")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("<AuroraBoard>", "<GymsFragment><onCreateView> BEGIN")

        val view = inflater.inflate(R.layout.fragment_gyms, container, false)

        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later through onMapReady, so map stays null until then and every map
        // action before that is skipped.
        mapFragment.getMapAsync(this)

        val autocompleteFragment = childFragmentManager.findFragmentById(R.id.search) as AutocompleteSupportFragment
        // Only LAT_LNG is requested, and that is the only field onPlaceSelected reads.
        autocompleteFragment.setPlaceFields(listOf(Place.Field.LAT_LNG))
        autocompleteFragment.setOnPlaceSelectedListener(this)

        Log.d("<AuroraBoard>", "<GymsFragment><onCreateView> END")

        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<GymsFragment><onResume> BEGIN")

        super.onResume()

        // Coming back to this screen clears the pin that onMarkerClick saved before navigating
        // away.
        AllServices.clearLastViewedPin()

        val map = this.map
        if (map != null) {
            // Maps is ready. If the state happens to be either INITIAL or FAILED, change to LOADING and call
            // readPins() on a background thread.
            if (viewModel.state.value == GymsViewModel.State.INITIAL || viewModel.state.value == GymsViewModel.State.FAILED) {
                viewModel.load()
            }
        }

        Log.d("<AuroraBoard>", "<GymsFragment><onResume> END")
    }

    /**
     * Manipulates the map once available.
     *
     * This callback is triggered when the map is ready to be used.
     */
    override fun onMapReady(map: GoogleMap) {
        Log.d("<AuroraBoard>", "<GymsFragment><onMapReady> BEGIN")

        this.map = map

        map.setOnMarkerClickListener(this)

        // FAILED counts as not loaded, so a map that becomes ready after an error retries. LOADING
        // does nothing here, because update draws the pins when LOADED arrives.
        val uninitialized = (viewModel.state.value == GymsViewModel.State.INITIAL) || (viewModel.state.value == GymsViewModel.State.FAILED)
        val loaded = (viewModel.state.value == GymsViewModel.State.LOADED)

        if (uninitialized) {
            // Nothing loaded yet. Change status to LOADING and call readPins() on a background thread.
            viewModel.load()
        } else if (loaded) {
            // This is the map becoming ready after state went directly to LOADED.
            displayPins()
        }

        viewModel.firstAppearance = false

        Log.d("<AuroraBoard>", "<GymsFragment><onMapReady> END")
    }

    private fun repositionMap(searchCenter: LatLng) {
        // Does nothing until the map is ready.
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(searchCenter, 8f))
    }

    private fun update() {
        Log.d("<AuroraBoard>", "<GymsFragment><update> BEGIN State is ${viewModel.state.value}")

        val state = viewModel.state.value

        // Both checks run on every delivery of the state. LiveData delivers the current value
        // again when the fragment restarts, so a lingering FAILED shows the dialog again.
        if (state == GymsViewModel.State.LOADED) {
            displayPins()
        }
        if (state == GymsViewModel.State.FAILED) {
            showErrorDialog()
        }

        Log.d("<AuroraBoard>", "<GymsFragment><update> END")
    }

    fun displayPins() {
        Log.d("<AuroraBoard>", "<GymsFragment><displayPins> BEGIN")

        val map = this.map
        if (map != null) {
            // Clearing first makes each call a full redraw, so repeated calls never duplicate
            // markers.
            map.clear()

            for (pin in viewModel.pins) {
                // Pins of any other type get no marker.
                if (pin !is GymPin) { continue }

                val markerOptions = MarkerOptions()
                markerOptions.position(LatLng(pin.latitude, pin.longitude))
                markerOptions.icon(bitmapDescriptorFromVector(this.requireContext(), R.drawable.ic_gym_pin, 125))
                val marker = map.addMarker(markerOptions)
                // The pin is stored in the marker's tag so onMarkerClick can recover it.
                marker?.tag = pin
            }
        }

        Log.d("<AuroraBoard>", "<GymsFragment><displayPins> END")
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        Log.d("<AuroraBoard>", "<GymsFragment><onMarkerClick> BEGIN")

        // A marker without a GymPin tag still consumes the tap, but nothing happens.
        val pin = marker.tag as? GymPin
        if (pin != null) {
            AllServices.saveLastViewedPin(pin)
            val bundle = ProfileFragmentArgs(Profile(pin.id, pin.username)).toBundle()
            findNavController().navigate(R.id.boards_user_action, bundle)
        }

        Log.d("<AuroraBoard>", "<GymsFragment><onMarkerClick> END true")

        // Returning true consumes the tap, so the map skips its default centering and info window.
        return true
    }

    override fun onPlaceSelected(place: Place) {
        val center = place.latLng ?: return
        Log.i("<AuroraBoard>", "<GymsFragment><onPlaceSelected> latitude: ${center.latitude}, longitude: ${center.longitude}")
        repositionMap(center)
    }

    override fun onError(status: Status) {
        Log.i("<AuroraBoard>", "<GymsFragment><onError>ERROR status: ${status.statusCode}")
        // A search closed without choosing a place arrives here as cancelled, and is no failure.
        if (status.isCanceled) return
        // Search errors reuse the connection dialog, so its Try Again reloads the pins rather than
        // repeating the search.
        showErrorDialog()
    }

    private fun showErrorDialog() {
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setTitle("Something Went Wrong")
        alertDialog.setMessage("Please check your internet connection and try again.")
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.Cancel)) { dialog, _ -> }
        // Try Again calls load, which is ignored while a load is already running. Cancel only
        // closes the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Try_Again)) { dialog, _ -> viewModel.load() }
        alertDialog.show()
    }
}
