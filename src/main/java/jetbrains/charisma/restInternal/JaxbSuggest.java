/*
 * JAXB root element "suggest" that carries a query, a caret position and suggestion items for XML
 * or JSON output. The constructor runs each argument through an eval helper. The query and caret
 * pass through unchanged, and each SuggestItem is wrapped in a JaxbSuggestItem, keeping the source
 * order.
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
import jetbrains.mps.parser.runtime.base.SuggestItem;

@XmlRootElement(
  name = "suggest"
)
@XmlType(
  name = "JaxbSuggest"
)
public class JaxbSuggest {
  @XmlElement(
    name = "query"
  )
  private String query;
  @XmlElement(
    name = "caret"
  )
  private int caret;
  @XmlElement(
    name = "items"
  )
  private List<JaxbSuggestItem> items;

  /**
   * No-argument constructor that JAXB needs to create instances when unmarshalling.
   */
  public JaxbSuggest() {
  }

  public JaxbSuggest(String query, int caret, Iterable<SuggestItem> suggestItems) {
    this.query = evalQuery(query, caret, suggestItems);
    this.caret = evalCaret(query, caret, suggestItems);
    // The wrapped items are put into a list built on a new ArrayList, so getItems returns a List
    // rather than the caller's Iterable.
    this.items = ListSequence.fromListWithValues(new ArrayList<JaxbSuggestItem>(), evalItems(query, caret, suggestItems));
  }

  public String getQuery() {
    return this.query;
  }

  public int getCaret() {
    return this.caret;
  }

  public List<JaxbSuggestItem> getItems() {
    return this.items;
  }

  private String evalQuery(String query, int caret, Iterable<SuggestItem> suggestItems) {
    return query;
  }

  private int evalCaret(String query, int caret, Iterable<SuggestItem> suggestItems) {
    return caret;
  }

  private Iterable<JaxbSuggestItem> evalItems(String query, int caret, Iterable<SuggestItem> suggestItems) {
    return Sequence.fromIterable(suggestItems).select(new ISelector<SuggestItem, JaxbSuggestItem>() {
      public JaxbSuggestItem select(SuggestItem it) {
        return new JaxbSuggestItem(it);
      }
    });
  }
}
