/*
 * Checks under Robolectric, whose ShadowTrace keeps the open sections, that TraceScope.beginTrace
 * records names with control characters as spaces. Names of 124 or more characters keep their
 * first 124 and end in three dots, and 123 stay whole.
 */
package app.trace;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TraceScopeTest {

  @Test
  public void beginTraceRecordsTheFormattedSectionName() {
    TraceScope.beginTrace("load\tmap");
    assertEquals("load map", ShadowTrace.getCurrentSections().peekLast());
  }

  @Test
  public void namesOf124OrMoreCharactersAreCut() {
    TraceScope.beginTrace("a".repeat(200));
    assertEquals("a".repeat(124) + "...", ShadowTrace.getCurrentSections().peekLast());
    assertEquals("a".repeat(123), TraceScope.truncate("a".repeat(123)));
    assertEquals("a".repeat(124) + "...", TraceScope.truncate("a".repeat(124)));
  }

}
