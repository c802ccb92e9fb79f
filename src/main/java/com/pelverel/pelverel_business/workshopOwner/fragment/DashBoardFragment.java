package com.pelverel.pelverel_business.workshopOwner.fragment;

import android.support.v4.app.Fragment;

public class DashBoardFragment extends Fragment {
}
