// Stand-in for the controller library's volume security styles: called members only.
package com.soltevo.offtap;

public enum SecurityStyle {
    unix, ntfs, mixed
}
