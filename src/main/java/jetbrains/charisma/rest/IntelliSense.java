/*
 * Packs parser completion results into one XML or JSON payload: the constructor converts
 * suggestions, recent suggestions and style ranges into lists of this package's SuggestItem and
 * HighlightRange types. Each eval method maps exactly one of the three input sequences element by
 * element and leaves the other two arguments untouched. Each mapped sequence is copied into a new
 * ArrayList, so the getters return plain lists that JAXB can serialize.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;

@XmlRootElement(name = "IntelliSense")
@XmlType(name = "IntelliSense")
public class IntelliSense {
  /**
   * Serialized as a suggest wrapper element with one item element per suggestion; SuggestItem here
   * is the REST class from this package, not the parser type of the same name.
   */
  @XmlElementWrapper(name = "suggest")
  @XmlElement(name = "item")
  private List<SuggestItem> item;
  /**
   * Recent suggestions reuse the same item type but are wrapped in recent, with recentItem
   * elements.
   */
  @XmlElementWrapper(name = "recent")
  @XmlElement(name = "recentItem")
  private List<SuggestItem> recentItem;
  /**
   * Highlight spans, wrapped in highlight with one range element each.
   */
  @XmlElementWrapper(name = "highlight")
  @XmlElement(name = "range")
  private List<HighlightRange> range;

  public IntelliSense() {
  }

  public IntelliSense(Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> suggest, Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recent, Iterable<StyleRange> ranges) {
    // Each list keeps the order of its source iterable, and an empty source gives an empty list
    // rather than null.
    this.item = ListSequence.fromListWithValues(new ArrayList<SuggestItem>(), evalItem(suggest, recent, ranges));
    this.recentItem = ListSequence.fromListWithValues(new ArrayList<SuggestItem>(), evalRecentItem(suggest, recent, ranges));
    this.range = ListSequence.fromListWithValues(new ArrayList<HighlightRange>(), evalRange(suggest, recent, ranges));
  }

  public List<SuggestItem> getItem() {
    return this.item;
  }

  public List<SuggestItem> getRecentItem() {
    return this.recentItem;
  }

  public List<HighlightRange> getRange() {
    return this.range;
  }

  /**
   * Wraps each parser suggestion in the REST SuggestItem; only suggest is read here.
   */
  private Iterable<SuggestItem> evalItem(Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> suggest, Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recent, Iterable<StyleRange> ranges) {
    return Sequence.fromIterable(suggest).select(new ISelector<jetbrains.mps.parser.runtime.base.SuggestItem, SuggestItem>() {
      public SuggestItem select(jetbrains.mps.parser.runtime.base.SuggestItem it) {
        return new SuggestItem(it);
      }
    });
  }

  /**
   * Same conversion as evalItem, applied to the recent suggestions.
   */
  private Iterable<SuggestItem> evalRecentItem(Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> suggest, Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recent, Iterable<StyleRange> ranges) {
    return Sequence.fromIterable(recent).select(new ISelector<jetbrains.mps.parser.runtime.base.SuggestItem, SuggestItem>() {
      public SuggestItem select(jetbrains.mps.parser.runtime.base.SuggestItem it) {
        return new SuggestItem(it);
      }
    });
  }

  /**
   * Converts each StyleRange into a HighlightRange, which derives the end offset from start and
   * length.
   */
  private Iterable<HighlightRange> evalRange(Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> suggest, Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recent, Iterable<StyleRange> ranges) {
    return Sequence.fromIterable(ranges).select(new ISelector<StyleRange, HighlightRange>() {
      public HighlightRange select(StyleRange it) {
        return new HighlightRange(it);
      }
    });
  }
}
