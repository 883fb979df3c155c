// Stand-in for the R8 build tool's RecordTag, the base class R8 gives desugared records; not the
// project's code. CompanyManagerModel's records extend it.
package com.android.tools.r8;

public abstract class RecordTag {
}
