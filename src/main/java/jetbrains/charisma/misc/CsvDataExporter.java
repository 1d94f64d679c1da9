/*
 * Reads every issue into memory while export runs, then returns a response action that writes the
 * rows only when it is called. Each row starts with seven fixed cells, followed by one cell per
 * custom field. A field's column index is given out the first time its name is met across all
 * issues, so later issues can widen the table. The header is built only after all rows, and
 * writeRow pads each row to the header width. Dates are printed in the time zone of the current
 * user's profile.
 */
package jetbrains.charisma.misc;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.reports.DataExporter;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.runtime.response.ResponseAction;

/**
 * Exports an issue list as a CSV file (RFC 4180): one row of each issue with its id, project, summary, reporter,
 * dates and the values of the custom fields the user may read (a column of each field name found).
 */
public class CsvDataExporter implements DataExporter {
  /**
   * Their count is the index of the first custom-field column, so field columns start at index 7.
   */
  private static final String[] COLUMNS = {"Issue Id", "Project", "Summary", "Reporter", "Created", "Updated", "Resolved"};

  public String getId() {
    return "csv";
  }

  public String getMimeType() {
    return "text/csv";
  }

  public String getLocalizedName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CsvDataExporter.Export_to_CSV");
  }

  public ResponseAction export(IssueListExportDataSource dataSource) {
    final List<List<String>> rows = new ArrayList<List<String>>();
    final Map<String, Integer> fieldColumns = new LinkedHashMap<String, Integer>();
    // The pattern prints minutes but no seconds and no zone, so the time zone shapes the text
    // without appearing in it.
    DateTimeZone zone = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone();
    DateTimeFormatter dates = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZone(zone);
    for (Entity issue : dataSource.getIssues()) {
      IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
      Entity reporter = AssociationSemantics.getToOne(issue, "reporter");
      List<String> row = new ArrayList<String>();
      row.add(issueImpl.getId(issue));
      // A missing project name or summary stays null here and is written as an empty cell by
      // writeRow.
      row.add((String) PrimitiveAssociationSemantics.get(issueImpl.getProject(issue), "name", String.class, null));
      row.add((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
      row.add(reporter == null ? null : ((UserImpl) DnqUtils.getPersistentClassInstance(reporter, "User")).getVisibleName(reporter));
      for (String date : new String[]{"created", "updated", "resolved"}) {
        // Read without a value class; an unset date gives null and an empty cell. The loop order
        // matches the last three entries of COLUMNS.
        Long time = (Long) PrimitiveAssociationSemantics.get(issue, date, null);
        row.add(time == null ? null : dates.print(time));
      }
      // Only fields the user may read are listed, so issues can have different sets of fields; a
      // column this issue lacks keeps a null cell.
      for (Entity field : issueImpl.getAccessibleCustomFields(issue)) {
        String name = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
        // Columns are keyed by field name, so same-named fields of different projects share one
        // column. Example: the first issue has fields A and B, which get columns 7 and 8; a later
        // issue with only C gets column 9 and fills cells 7 and 8 with null.
        if (!(fieldColumns.containsKey(name))) {
          fieldColumns.put(name, COLUMNS.length + fieldColumns.size());
        }
        // Without this padding set() would throw IndexOutOfBoundsException for a column past the
        // row's current end.
        while (row.size() <= fieldColumns.get(name)) {
          row.add(null);
        }
        row.set(fieldColumns.get(name), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field));
      }
      rows.add(row);
    }
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.setContentType("text/csv;charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"issues.csv\"");
        Writer out = response.getWriter();
        List<String> header = new ArrayList<String>();
        for (String column : COLUMNS) {
          header.add(column);
        }
        // Header order is the order in which field names were first met, since fieldColumns keeps
        // insertion order.
        header.addAll(fieldColumns.keySet());
        writeRow(out, header, header.size());
        for (List<String> row : rows) {
          // Every row is written at the header width, so rows read before later field columns
          // appeared get trailing empty cells.
          writeRow(out, row, header.size());
        }
        out.flush();
      }
    };
  }

  /**
   * Writes exactly the given number of cells: a missing or null cell becomes empty text, cells are
   * separated by commas, and the line ends with CRLF.
   */
  private static void writeRow(Writer out, List<String> row, int columns) throws IOException {
    for (int i = 0; i < columns; i++) {
      String value = i < row.size() && row.get(i) != null ? row.get(i) : "";
      if (i > 0) {
        out.write(',');
      }
      // A value is quoted only when it holds a comma, double quote, CR or LF; inner quotes are
      // doubled, so say "hi" is written as "say ""hi""".
      if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
        value = '"' + value.replace("\"", "\"\"") + '"';
      }
      out.write(value);
    }
    out.write("\r\n");
  }
}
