// Stand-in for Google Maps rendering where Google Play services are absent (as under Robolectric):
// not the library; only the members this app calls. Where Play services are installed this is the
// real SupportMapFragment. Elsewhere getMapAsync hands out a real GoogleMap over a plain
// delegate that keeps the markers (addMarker, clear, setOnMarkerClickListener; moveCamera is
// ignored) and shows one button per marker, labelled with its position; a tap on it is a tap on
// the marker. Marker icons are kept as the bitmap given.
package com.google.android.gms.maps

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

class StandInSupportMapFragment : SupportMapFragment() {

    private val playServices by lazy {
        try {
            requireContext().packageManager.getPackageInfo("com.google.android.gms", 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private class StandInMarker(val options: MarkerOptions) {
        lateinit var delegate: Any
        var tag: IObjectWrapper? = null
    }

    private val markers = mutableListOf<StandInMarker>()
    private var markerClickListener: Any? = null
    private var pins: LinearLayout? = null
    private val map by lazy { GoogleMap(proxy(IGoogleMapDelegate::class.java) { method, args -> onMapCall(method, args) } as IGoogleMapDelegate) }
    private val markerInterface: Class<*> = IGoogleMapDelegate::class.java.getMethod("addMarker", MarkerOptions::class.java).returnType

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (playServices) return super.onCreateView(inflater, container, savedInstanceState)
        initializeBitmapDescriptorFactory()
        return LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }.also { pins = it; render() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pins = null
    }

    override fun getMapAsync(callback: OnMapReadyCallback) {
        if (playServices) super.getMapAsync(callback) else callback.onMapReady(map)
    }

    private fun onMapCall(method: Method, args: Array<Any?>?): Any? = when (method.name) {
        "addMarker" -> {
            val marker = StandInMarker(args!![0] as MarkerOptions)
            marker.delegate = proxy(markerInterface) { m, a -> onMarkerCall(marker, m, a) }
            markers.add(marker)
            render()
            marker.delegate
        }
        "clear" -> { markers.clear(); render(); null }
        "setOnMarkerClickListener" -> { markerClickListener = args!![0]; null }
        else -> defaultValue(method)
    }

    /** The marker's tag is the one object the app sets and reads back through it. */
    private fun onMarkerCall(marker: StandInMarker, method: Method, args: Array<Any?>?): Any? = when {
        method.returnType == Void.TYPE && args?.size == 1 && args[0] is IObjectWrapper -> { marker.tag = args[0] as IObjectWrapper; null }
        method.returnType == IObjectWrapper::class.java && args.isNullOrEmpty() -> marker.tag
        else -> defaultValue(method)
    }

    private fun render() {
        val pins = pins ?: return
        pins.removeAllViews()
        for (marker in markers.toList()) {
            pins.addView(Button(pins.context).apply {
                text = "${marker.options.position.latitude}, ${marker.options.position.longitude}"
                setOnClickListener { click(marker) }
            })
        }
    }

    private fun click(marker: StandInMarker) {
        val listener = markerClickListener ?: return
        listener.javaClass.methods.first {
            it.returnType == java.lang.Boolean.TYPE && it.parameterTypes.contentEquals(arrayOf(markerInterface))
        }.invoke(listener, marker.delegate)
    }

    /** The factory's bitmaps are kept as they are. */
    private fun initializeBitmapDescriptorFactory() {
        val setter = BitmapDescriptorFactory::class.java.declaredMethods.first {
            Modifier.isStatic(it.modifiers) && it.parameterTypes.size == 1 && it.parameterTypes[0].isInterface
        }
        setter.invoke(null, proxy(setter.parameterTypes[0]) { _, args -> ObjectWrapper.wrap<Any>(args?.firstOrNull() ?: Unit) })
    }

    private fun proxy(type: Class<*>, handler: (Method, Array<Any?>?) -> Any?): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "equals" -> self === args?.get(0)
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "StandIn(${type.simpleName})"
                "asBinder" -> null
                else -> handler(method, args)
            }
        }

    private fun defaultValue(method: Method): Any? = when (method.returnType) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        java.lang.Long.TYPE -> 0L
        else -> null
    }
}
