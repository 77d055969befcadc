package com.github.obmemex.schedule2.beans;

/**
 * Handed over by the host's TaskInfoService and passed on as it is.
 */
public class FtpInfo {
}
