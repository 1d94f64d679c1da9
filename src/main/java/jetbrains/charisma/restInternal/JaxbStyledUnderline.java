/*
 * Pairs a search query with the styled ranges the parser found in it, as a JAXB 'underline'
 * element. The constructor stores the query unchanged and turns each StyleRange into a
 * JaxbStyledRange, collected in input order into a new list. SearchResource returns it from its
 * underline endpoint and inside JaxbStyledUnderlineAndSuggest.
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
import jetbrains.mps.parser.runtime.base.StyleRange;

@XmlRootElement(
  name = "underline"
)
@XmlType(
  name = "JaxbStyledUnderline"
)
public class JaxbStyledUnderline {
  @XmlElement(
    name = "query"
  )
  private String query;

  @XmlElement(
    name = "ranges"
  )
  private List<JaxbStyledRange> ranges;


  public JaxbStyledUnderline() {
  }

  public JaxbStyledUnderline(final String query, final Iterable<StyleRange> ranges) {

    this.query = evalQuery(query, ranges);
    // All conversion happens during construction. An empty ranges iterable yields an empty list
    // rather than null.
    this.ranges = ListSequence.fromListWithValues(new ArrayList<JaxbStyledRange>(), evalRanges(query, ranges));
  }

  public String getQuery() {
    return query;
  }

  public List<JaxbStyledRange> getRanges() {
    return ranges;
  }

  /**
   * Both eval methods receive the full argument list; this one ignores ranges and returns the
   * query unchanged.
   */
  private String evalQuery(final String query, final Iterable<StyleRange> ranges) {
    return query;
  }

  private Iterable<JaxbStyledRange> evalRanges(final String query, final Iterable<StyleRange> ranges) {
    return Sequence.fromIterable(ranges).select(new ISelector<StyleRange, JaxbStyledRange>() {
      public JaxbStyledRange select(StyleRange it) {
        return new JaxbStyledRange(it);
      }
    });
  }
}
