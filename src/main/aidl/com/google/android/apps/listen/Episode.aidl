package com.google.android.apps.listen;

parcelable Episode;
