package com.pelverel.pelverel_business.workshopOwner;

/**
 * Shows the past request it is given (extra "request_data"), as OngoingRequestActivity does.
 */
public class PastRequestActivity extends OngoingRequestActivity {
}
