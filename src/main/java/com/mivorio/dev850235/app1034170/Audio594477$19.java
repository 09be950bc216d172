package com.mivorio.dev850235.app1034170;

import android.widget.Toast;

final class Audio594477$19 implements Runnable {
    final /* synthetic */ Audio594477 outer$0;

    Audio594477$19(Audio594477 audio594477) {
        this.outer$0 = audio594477;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer$0.removeDialog(3);
        Toast.makeText(this.outer$0, R.string.unable_to_get_track_info, 1).show();
    }
}
