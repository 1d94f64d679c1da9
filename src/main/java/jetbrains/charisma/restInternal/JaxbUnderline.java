/*
 * Pairs a query string with its highlight Ranges as a JAXB 'underline' element. It is the
 * Range-based counterpart of JaxbStyledUnderline. The constructor keeps the query as given and
 * converts each Range into a JaxbRange, which also picks up an underline style from ranges that
 * are ICell instances.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.Range;

@XmlRootElement(
  name = "underline"
)
@XmlType(
  name = "JaxbUnderline"
)
public class JaxbUnderline {
  @XmlElement(
    name = "query"
  )
  private String query;

  @XmlElement(
    name = "ranges"
  )
  private List<JaxbRange> ranges;


  public JaxbUnderline() {
  }

  public JaxbUnderline(final String query, final Iterable<Range> ranges) {

    this.query = evalQuery(query, ranges);
    // The converted ranges are collected in input order into a new list. An empty ranges iterable
    // yields an empty list rather than null.
    this.ranges = ListSequence.fromListWithValues(new ArrayList<JaxbRange>(), evalRanges(query, ranges));
  }

  public String getQuery() {
    return query;
  }

  public List<JaxbRange> getRanges() {
    return ranges;
  }

  private String evalQuery(final String query, final Iterable<Range> ranges) {
    return query;
  }

  private Iterable<JaxbRange> evalRanges(final String query, final Iterable<Range> ranges) {
    return Sequence.fromIterable(ranges).select(new ISelector<Range, JaxbRange>() {
      public JaxbRange select(Range it) {
        return new JaxbRange(it);
      }
    });
  }
}
