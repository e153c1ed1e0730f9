package com.velvalin.eapgooglemaps;

import android.content.Context;

/**
 * Finds the app's resource ids by type and name, for example ("layout", "spinner_layout") or
 * ("id", "map"), so the activity needs no compiled R class of its own.
 */
public class FakeR {

    private Context context;

    public FakeR(Context context) {
        this.context = context;
    }

    public int getId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
