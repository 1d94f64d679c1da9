/*
 * Keeps an in-memory inverted index of issue text in maps guarded by this object's monitor.
 * documents maps each indexed issue to its terms per field, and index maps each field to term and
 * then to the issues with that term. The listeners that onAfterInit registers queue changed issues
 * in pending and index them at once on the calling thread; reindex clears everything and queues
 * every issue. indexPending reads the text outside the lock and swaps the terms in under it, so
 * readers see either an issue's old terms or its new ones.
 */
package jetbrains.youtrack.textindex;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The full-text index of issues: the words (lower-case, with a light English stemming) of the summary, the
 * description and the comments of every issue, kept in memory and brought up to date as issues and comments change.
 */
public class TextIndexManagerCompat extends ServiceLocatorAdapter {
  protected static Log log = LogFactory.getLog(TextIndexManagerCompat.class);
  /**
   * Every document gets one entry per name here, and score and getTerms read document.get(field)
   * without a null check, so a new field needs its terms filled in indexPending too.
   */
  public static final String[] FIELDS = {"summary", "description", "comments"};
  /**
   * Issue to its terms per field. unindex relies on this map to know which index entries to clear,
   * so it must always match index.
   */
  private final Map<Entity, Map<String, Set<String>>> documents = new HashMap<Entity, Map<String, Set<String>>>();
  private final Map<String, Map<String, Set<Entity>>> index = new HashMap<String, Map<String, Set<Entity>>>();
  /**
   * Insertion-ordered queue without duplicates: queuing an issue that is already waiting does
   * nothing.
   */
  private final Set<Entity> pending = new LinkedHashSet<Entity>();

  public TextIndexManagerCompat() {
    for (String field : FIELDS) {
      index.put(field, new HashMap<String, Set<Entity>>());
    }
  }

  /**
   * Follows the changes of issues and comments from now on.
   */
  public void onAfterInit() {
    // These callbacks run during a flush after the constraints have passed, so only changes that
    // will be saved get indexed.
    EventsMultiplexerLegacy.getInstance().addListener("Issue", new EntityAdapter<Entity>() {
      public void addedSyncAfterConstraints(Entity issue) {
        changed(issue);
      }

      public void updatedSyncAfterConstraints(Entity old, Entity issue) {
        changed(issue);
      }

      public void removedSyncAfterConstraints(Entity issue) {
        remove(issue);
      }
    });
    // A comment change re-indexes the whole owning issue, since comment terms are stored per
    // issue, not per comment.
    EventsMultiplexerLegacy.getInstance().addListener("IssueComment", new EntityAdapter<Entity>() {
      public void addedSyncAfterConstraints(Entity comment) {
        changed(AssociationSemantics.getToOne(comment, "issue"));
      }

      public void updatedSyncAfterConstraints(Entity old, Entity comment) {
        changed(AssociationSemantics.getToOne(comment, "issue"));
      }

      public void removedSyncAfterConstraints(Entity comment) {
        changed(AssociationSemantics.getToOne(comment, "issue"));
      }
    });
  }

  private void changed(Entity issue) {
    // Skips a comment whose issue link is null.
    if (issue != null) {
      synchronized (this) {
        pending.add(issue);
      }
      // Called outside the lock; the loop also drains issues that other threads queued.
      indexPending();
    }
  }

  /**
   * Indexes every issue anew.
   */
  public void reindex() {
    // Runs in a transaction so the query and the reads in indexPending can reach the store.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        synchronized (TextIndexManagerCompat.this) {
          documents.clear();
          for (Map<String, Set<Entity>> terms : index.values()) {
            terms.clear();
          }
          // Only queued under the lock; reading the text happens afterwards in indexPending.
          for (Entity issue : QueryOperations.queryGetAll("Issue")) {
            pending.add(issue);
          }
        }
        indexPending();
      }
    });
  }

  private void indexPending() {
    while (true) {
      Entity issue;
      synchronized (this) {
        if (pending.isEmpty()) {
          return;
        }
        // Peeks at the oldest entry without removing it. The entry leaves pending only once its
        // new terms are in place, so pendingDocs still counts it until then.
        issue = pending.iterator().next();
      }
      Map<String, Set<String>> document = null;
      // A removed issue or a draft yields no document, so the swap below only clears its old
      // terms.
      if (!(EntityOperations.isRemoved(issue)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue))) {
        document = new HashMap<String, Set<String>>();
        document.put("summary", new HashSet<String>(terms(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))));
        document.put("description", new HashSet<String>(terms(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))));
        Set<String> comments = new HashSet<String>();
        for (Entity comment : AssociationSemantics.getToMany(issue, "comments")) {
          // Deleted comments contribute no terms, but their issue stays indexed.
          if (!(Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, null)))) {
            comments.addAll(terms(PrimitiveAssociationSemantics.getBlobAsString(comment, "text")));
          }
        }
        document.put("comments", comments);
      }
      synchronized (this) {
        // Old terms are cleared before the new ones go in, so words that vanished from the text
        // stop matching. For example, an edited summary that drops "crash" removes the issue from
        // the crash set.
        unindex(issue);
        if (document != null) {
          documents.put(issue, document);
          for (Map.Entry<String, Set<String>> field : document.entrySet()) {
            for (String term : field.getValue()) {
              Set<Entity> issues = index.get(field.getKey()).get(term);
              if (issues == null) {
                issues = new HashSet<Entity>();
                index.get(field.getKey()).put(term, issues);
              }
              issues.add(issue);
            }
          }
        }
        pending.remove(issue);
      }
    }
  }

  /**
   * Takes the issue off the queue as well, so a pending re-index cannot restore a removed issue.
   */
  private synchronized void remove(Entity issue) {
    pending.remove(issue);
    unindex(issue);
  }

  private void unindex(Entity issue) {
    Map<String, Set<String>> document = documents.remove(issue);
    if (document != null) {
      for (Map.Entry<String, Set<String>> field : document.entrySet()) {
        for (String term : field.getValue()) {
          Set<Entity> issues = index.get(field.getKey()).get(term);
          // Term sets that become empty stay in the map; a search on them adds nothing.
          if (issues != null) {
            issues.remove(issue);
          }
        }
      }
    }
  }

  /**
   * The issues with the term in the field (null: in any field).
   */
  public synchronized Set<Entity> search(String field, String term) {
    Set<Entity> result = new HashSet<Entity>();
    // A null field searches all three fields; otherwise field must be one of FIELDS.
    for (String name : (field == null ? FIELDS : new String[]{field})) {
      Set<Entity> issues = index.get(name).get(term);
      if (issues != null) {
        result.addAll(issues);
      }
    }
    return result;
  }

  public synchronized Set<String> getTerms(Entity issue, String field) {
    Map<String, Set<String>> document = documents.get(issue);
    // Returns a copy, so callers cannot alter the index; the result is empty when the issue is not
    // indexed.
    return document == null ? Collections.<String>emptySet() : new HashSet<String>(document.get(field));
  }

  /**
   * How many of the terms the issue has, the summary counting twice (relevance of a text search).
   */
  public synchronized int score(Entity issue, Iterable<String> terms) {
    Map<String, Set<String>> document = documents.get(issue);
    int score = 0;
    if (document != null) {
      for (String term : terms) {
        for (String field : FIELDS) {
          if (document.get(field).contains(term)) {
            // Each field containing a term adds to the score, and a term listed twice counts
            // twice. For example, terms [crash, login], with crash in summary and comments and
            // login in description, give 2 + 1 + 1 = 4.
            score += "summary".equals(field) ? 2 : 1;
          }
        }
      }
    }
    return score;
  }

  public synchronized int pendingDocs() {
    return pending.size();
  }

  /**
   * The [start, end) offsets of the words of the text that the query's words match.
   */
  public List<int[]> getOffsets(String text, String query) {
    // The query goes through the same tokenising and stemming as indexed text, so "Crashes" in the
    // query matches "crash" in the text.
    Set<String> queryTerms = new HashSet<String>(terms(query));
    List<int[]> result = new ArrayList<int[]>();
    for (Word word : Tokenizer.toWords(text, true, false)) {
      if (queryTerms.contains(stem(word.getText()))) {
        result.add(new int[]{word.getStart(), word.getEnd()});
      }
    }
    return result;
  }

  /**
   * The index terms of a text.
   */
  public static List<String> terms(String text) {
    List<String> result = new ArrayList<String>();
    if (text != null) {
      for (Word word : Tokenizer.toWords(text, true, false)) {
        result.add(stem(word.getText()));
      }
    }
    return result;
  }

  /**
   * The rules are tried in order and the first match wins; the length checks keep short words
   * intact.
   */
  private static String stem(String word) {
    // plural forms meet their singular ("issues" -> "issue", "crashes" -> "crash", "queries" -> "query")
    if (word.endsWith("'s")) {
      return word.substring(0, word.length() - 2);
    }
    // "queries" (7 letters) becomes "query"; "lies" has only 4 letters, so it falls through to the
    // s rule and becomes "lie".
    if (word.length() > 4 && word.endsWith("ies")) {
      return word.substring(0, word.length() - 3) + "y";
    }
    // Drops the trailing "es": "boxes" becomes "box" and "glasses" becomes "glass".
    if (word.length() > 4 && (word.endsWith("ches") || word.endsWith("shes") || word.endsWith("xes") || word.endsWith("sses") || word.endsWith("zes"))) {
      return word.substring(0, word.length() - 2);
    }
    // Drops a single s, but keeps "class" (ss), "status" (us) and three-letter words such as "bus"
    // and "gas" unchanged.
    if (word.length() > 3 && word.endsWith("s") && !(word.endsWith("ss")) && !(word.endsWith("us"))) {
      return word.substring(0, word.length() - 1);
    }
    return word;
  }
}
