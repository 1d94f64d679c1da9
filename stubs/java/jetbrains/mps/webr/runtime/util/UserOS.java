// Stand-in for the webr page framework: the operating system of the current request.
package jetbrains.mps.webr.runtime.util;

public enum UserOS {
  WINDOWS,
  MAC,
  LINUX,
  UNKNOWN
}
