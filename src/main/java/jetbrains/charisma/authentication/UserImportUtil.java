/*
 * Finds the user entity that an imported login belongs to, creating one when needed. It first
 * looks for user-data records with the login and, if one exists, returns its linked user.
 * Otherwise it matches users by email and rejects an ambiguous match over several emails with a
 * validation exception. The user it finds or creates then goes to the caller's callback, which
 * makes the user-data record. New users get a login made unique with a random suffix and a
 * generated password.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.user.PasswordGenerator;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserImportUtil {
  protected static Log log = LogFactory.getLog(UserImportUtil.class);

  public UserImportUtil() {
  }

  /**
   * A null or empty email matches no user, so when no record has the login a new user is created.
   */
  public static Entity findOrCreateUser(String login, String email, String fullName, Iterable<Entity> userDatas, final _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator) {
    // The user-data query matches the login as given, before spaces are replaced in
    // findOrCreateUserFiltered.
    return UserImportUtil.findOrCreateUserFiltered(QueryOperations.query(userDatas, "BaseUserData", new PropertyEqual("login", login)), Sequence.<String>singleton(email), login, fullName, newUserDataCreator);
  }

  public static Entity findOrCreateUser(String login, Iterable<String> emails, String fullName, Iterable<Entity> userDatas, final _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator) {
    return UserImportUtil.findOrCreateUserFiltered(QueryOperations.query(userDatas, "BaseUserData", new PropertyEqual("login", login)), emails, login, fullName, newUserDataCreator);
  }

  /**
   * datas are the user-data records already matched on login; the callback gets the normalized
   * login and the chosen user, and is called only when datas is null or empty.
   */
  public static Entity findOrCreateUserFiltered(Iterable<Entity> datas, Iterable<String> emails, String login, String fullName, final _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator) {
    Entity result = null;
    // Spaces become underscores, e.g. "john smith" becomes "john_smith", and this form is used for
    // the email branch, new users and the callback.
    if (login != null && login.length() > 0) {
      login = login.replace(' ', '_');
    }

    if (datas == null || QueryOperations.isEmpty(datas)) {
      Entity firstUser = null;
      boolean greaterThan1 = false;
      // Each non-empty email expands lazily into the users holding it; only two results are
      // pulled, enough to tell zero, one or several matches apart.
      Iterator<Entity> users = Sequence.fromIterable(emails).where(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return it != null && it.length() > 0;
        }
      }).translate(new ITranslator2<String, Entity>() {
        public Iterable<Entity> translate(String eml) {
          return QueryOperations.query(null, "User", new PropertyEqual("email", eml));
        }
      }).iterator();
      if (users.hasNext()) {
        firstUser = users.next();
        greaterThan1 = users.hasNext();
      }
      if (greaterThan1) {
        // The count includes null and empty entries, so two emails where only one is filled still
        // take this rejecting branch.
        if (Sequence.fromIterable(emails).count() > 1) {
          final StringBuilder sb = new StringBuilder(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserImportUtil.Too_many_users_with_emails_in_set", new Object[]{}));
          Sequence.fromIterable(emails).visitAll(new IVisitor<String>() {
            public void visit(String it) {
              sb.append(' ').append(it);
            }
          });
          sb.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserImportUtil._can_t_import_user", new Object[]{})).
            append(login);
          // The exception names the first matching user only if that entity still exists.
          throw EntityOperations.isRemoved(firstUser) ?
            new ConstraintsValidationException(new UserConstraintValidationException(sb.toString())) :
            new ConstraintsValidationException(new UserConstraintValidationException(sb.toString(), (TransientEntity) firstUser));
        } else {
          // One email but several users share it, so the user whose login also matches is chosen,
          // and a new user is created if none does.
          String email = Sequence.fromIterable(emails).first();
          result = QueryOperations.getFirst(QueryOperations.query(null, "User", new And(new PropertyEqual("login", login), new PropertyEqual("email", email))));
          if (EntityOperations.equals(result, null)) {
            // login may be empty
            result = createUniqueUser(login, fullName, email);
          }
          newUserDataCreator.invoke(login, result);
        }
      } else {
        // No match creates a user; exactly one match is reused regardless of its login.
        if (EntityOperations.equals(firstUser, null)) {
          // login may be empty
          result = createUniqueUser(login, fullName, Sequence.fromIterable(emails).first());
        } else {
          result = firstUser;
        }
        newUserDataCreator.invoke(login, result);
      }
    } else {
      // Only the first matching record counts; its linked user is returned without checking the
      // emails.
      result = AssociationSemantics.getToOne((QueryOperations.getFirst(datas)), "user");
    }
    return result;
  }



  /**
   * Tries the login as given, then the original login plus "_" and four random alphanumerics until
   * no user holds it, e.g. a taken "jsmith" yields something like "jsmith_a1B9"; each retry
   * suffixes the original, not the last attempt.
   */
  public static Entity createUniqueUser(String login, String fullName, String email) {
    String uniqueLogin = login;

    while (!QueryOperations.isEmpty(QueryOperations.query(null, "User", new PropertyEqual("login", uniqueLogin)))) {
      //noinspection StringConcatenationInLoop
      uniqueLogin = login + "_" + RandomStringUtils.randomAlphanumeric(4);
    }

    if (log.isDebugEnabled()) {
      log.debug("Create user [" + uniqueLogin + "]");
    }

    Entity result = UserImpl.constructor(uniqueLogin, true);
    PrimitiveAssociationSemantics.setHashed(result, "password", PasswordGenerator.generate());
    PrimitiveAssociationSemantics.set(result, "fullName", fullName, String.class);
    PrimitiveAssociationSemantics.set(result, "email", email, String.class);
    return result;
  }
}
