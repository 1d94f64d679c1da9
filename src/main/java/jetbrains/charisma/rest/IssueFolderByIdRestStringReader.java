/*
 * Resolves a REST string parameter to an issue folder through IssueFolderUtil.findById. When
 * nothing is found, it throws RESTNotFoundException with a localized message containing the
 * requested id.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Reads issue folder by id. Throws error if folder doesn't exist.
 *
 */
public class IssueFolderByIdRestStringReader extends TransformerStringReader<Entity> {

  public IssueFolderByIdRestStringReader() {
    super("issueFolderById");
  }

  public Entity fromString(String valueToDeserialize) {
    Entity issueFodler = IssueFolderUtil.findById(valueToDeserialize);
    // The raw input string is the localized message's only argument, so the error echoes exactly
    // what the client sent.
    if (EntityOperations.equals(issueFodler, null)) {
      throw new RESTNotFoundException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("issueFolderById.There_is_no_issue_folder_with_id", new Object[]{valueToDeserialize}));
    }
    return issueFodler;
  }
}
