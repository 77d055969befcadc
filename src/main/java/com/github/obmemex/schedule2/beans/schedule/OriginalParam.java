package com.github.obmemex.schedule2.beans.schedule;

/**
 * Handed over by the host's TaskInfoService (or a MaxTime processor) and passed on as it is.
 */
public class OriginalParam {
}
