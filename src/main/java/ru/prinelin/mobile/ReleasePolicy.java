/*
 * Checks one update entry in its constructor and keeps the accepted values. Any failed check
 * throws IllegalArgumentException, so an instance exists only for a release within every bound.
 * isNewer then decides whether the release applies to the running device.
 */
package ru.prinelin.mobile;

import java.net.URI;
import java.util.Locale;

public final class ReleasePolicy {
  public static final long MAX_BYTES = 67_108_864L;
  public final long code; public final String version; public final String url; public final String notes; public final String sha256; public final long bytes; public final int minSdk;
  public ReleasePolicy(long code,String version,String url,String sha256,long bytes,int minSdk,String notes,String applicationId){
    // The package chooses the expected file name below. The seven-argument constructor passes
    // "ru.prinelin.mobile".
    if(!applicationId.equals("ru.prinelin.mobile")&&!applicationId.equals("ru.prinelin.app"))throw new IllegalArgumentException("Invalid package");
    // The code must fit in an int, and the version must be three dot-separated numbers such as
    // 1.2.3.
    if(code<1||code>Integer.MAX_VALUE||version==null||!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))throw new IllegalArgumentException("Invalid version");
    // The URL must be exactly this version's HTTPS download path. "ru.prinelin.app" adds "Full-"
    // to the file name.
    URI uri=URI.create(url); if(!"https".equals(uri.getScheme())||!"prinelin.ru".equals(uri.getHost())||(uri.getPort()!=-1&&uri.getPort()!=443)||uri.getUserInfo()!=null||uri.getQuery()!=null||uri.getFragment()!=null||!("/static/downloads/PrineLin-"+(applicationId.equals("ru.prinelin.app")?"Full-":"")+version+".apk").equals(uri.getRawPath()))throw new IllegalArgumentException("Invalid update URL");
    // The hash must be 64 hex digits, the size 1 to MAX_BYTES (64 MiB), and minSdk 29 to 100.
    if(sha256==null||!sha256.matches("[a-fA-F0-9]{64}")||bytes<1||bytes>MAX_BYTES||minSdk<29||minSdk>100)throw new IllegalArgumentException("Invalid update bounds");
    // The hash is stored in lowercase. Notes are cut to 600 characters, and null becomes an empty
    // string.
    this.code=code; this.version=version; this.url=url; this.sha256=sha256.toLowerCase(Locale.ROOT); this.bytes=bytes; this.minSdk=minSdk; this.notes=notes==null?"":notes.substring(0,Math.min(notes.length(),600));
  }
  public ReleasePolicy(long code,String version,String url,String sha256,long bytes,int minSdk,String notes){this(code,version,url,sha256,bytes,minSdk,notes,"ru.prinelin.mobile");}
  /**
   * Requires a strictly higher code and a device SDK at or above minSdk. With code 12 and minSdk
   * 29: current 11 on SDK 29 gives true; on SDK 28 it gives false.
   */
  public boolean isNewer(long current,int sdk){return code>current&&sdk>=minSdk;}
}
