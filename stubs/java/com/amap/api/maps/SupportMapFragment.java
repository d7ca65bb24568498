// Stand-in for the AMap 3D map SDK's SupportMapFragment: a plain support Fragment that DeviceFragment extends.
package com.amap.api.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
