package com.ixrovel.android;

// Polls the overlay service and reschedules itself every two seconds.
public final class OverlayPoller implements Runnable {
    public final OverlayService service;

    public OverlayPoller(OverlayService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        var service = this.service;
        service.poll();
        // Reposting this same instance keeps a single chain, with each run scheduling the next
        // 2000 ms later.
        service.ui.postDelayed(this, 2000);
    }
}
