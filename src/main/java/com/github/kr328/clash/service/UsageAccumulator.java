/*
 * Adds up upload and download usage from cumulative counter samples, adding each sample's growth
 * since the previous sample to running totals.
 */
package com.github.kr328.clash.service;

public final class UsageAccumulator {
    public long download;
    /**
     * Holds the last upload total, download total and session id; it is null until the first
     * sample, so the first sample only sets the baseline.
     */
    public long[] previous;
    public long upload;

    public final void sample(long uploadTotal, long downloadTotal, long sessionId) {
        if (uploadTotal < 0 || downloadTotal < 0) throw new IllegalArgumentException("Failed requirement.");
        long[] p = previous;
        if (p != null) {
            // A new session or a counter going backwards means the totals restarted from zero
            boolean reset = sessionId != p[2] || uploadTotal < p[0] || downloadTotal < p[1];
            // For example, a previous value of {100, 50, 7} and a sample of (150, 80, 7) add 50
            // and 30, while a sample of (20, 80, 8) counts as a reset and adds 20 and 80.
            long du = reset ? uploadTotal : uploadTotal - p[0];
            long dd = reset ? downloadTotal : downloadTotal - p[1];
            // Rejects a sample whose growth would overflow either long total, before anything is
            // added.
            if (upload > Long.MAX_VALUE - du || download > Long.MAX_VALUE - dd) throw new IllegalArgumentException("Failed requirement.");
            upload += du;
            download += dd;
        }
        previous = new long[] { uploadTotal, downloadTotal, sessionId };
    }
}
