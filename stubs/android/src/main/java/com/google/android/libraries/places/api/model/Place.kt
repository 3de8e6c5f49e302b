// Stand-in for Google Places (com.google.android.libraries.places), which is not served: not the
// library; only the members this app calls.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

abstract class Place {
    abstract val latLng: LatLng?

    enum class Field { LAT_LNG }
}
