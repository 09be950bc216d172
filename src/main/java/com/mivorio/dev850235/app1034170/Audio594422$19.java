package com.mivorio.dev850235.app1034170;

import android.widget.Toast;

final class Audio594422$19 implements Runnable {
    final /* synthetic */ Audio594422 outer$0;

    Audio594422$19(Audio594422 audio594422) {
        this.outer$0 = audio594422;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer$0.removeDialog(3);
        Toast.makeText(this.outer$0, R.string.unable_to_get_track_info, 1).show();
    }
}
