package com.E.L.I.lab.dev3939.andapps073;

import android.widget.Toast;

final class NoTrackInfoError implements Runnable {

    private final Audio317392 audio;

    NoTrackInfoError( final Audio317392 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Inform the user that no track info could be fetched
        audio.removeDialog( 3 );
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

}
