/*
 * Callback contract through which a host receives the RequestPojo tapped in the new, ongoing or
 * past request lists.
 */
package com.pelverel.pelverel_business.workshopOwner;

import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;

public interface OnListFragmentInteractionListener {
    void onNewRequestListFragmentInteraction(RequestPojo item);
    void onOngoingListFragmentInteraction(RequestPojo item);
    void onPastRequestListFragmentInteraction(RequestPojo item);
}
