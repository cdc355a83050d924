package org.weltebex.weltebex;

import android.os.Bundle;

/**
 * "Want Weltebex at your college?": tells how a college gets it.
 */
public class GetWeltebexActivity extends WeltebexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_weltebex);
    }
}
