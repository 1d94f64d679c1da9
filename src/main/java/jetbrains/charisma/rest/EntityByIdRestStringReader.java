/*
 * Turns a REST string parameter into an Entity by passing it to the typeConvertManager bean's
 * conversion for the Entity class name. A missing result is reported as RESTNotFoundException,
 * with a localized message that includes the raw string.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Reads entity by id. Throws error if entity doesn't exist.
 *
 */
public class EntityByIdRestStringReader extends TransformerStringReader<Entity> {

  public EntityByIdRestStringReader() {
    super("entityById");
  }

  public Entity fromString(String valueToDeserialize) {
    Entity result = (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(valueToDeserialize, Entity.class.getName());
    // Only a result that EntityOperations treats as equal to null is rejected; any other entity is
    // returned as is, whatever its type.
    if (EntityOperations.equals(result, null)) {
      throw new RESTNotFoundException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("entityById.Entity_with_id", new Object[]{valueToDeserialize}));
    }
    return result;
  }
}
