/*
 * Exposes two REST endpoints under /profile, answering in XML or JSON inside a transaction, about
 * features the signed-in user has not yet seen. Both look up the current-user provider and the
 * feature list as named beans on every call. The GET only reads the unseen set, while the POST
 * marks each entry of that set as seen for the same user.
 */
package jetbrains.charisma.rest;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.charisma.smartui.update.FeatureList;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/profile")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class ProfileResource implements Resource {

  public ProfileResource() {
  }

  @GET
  @Path("/hasUnseenFeatures")
  public boolean get_HasUnseenFeatures() {
    // The && chain short-circuits, so get() on the provider is reached only after isPresent() is
    // true and the user is not a guest; any other caller gets false.
    return ServiceLocator.<CurrentUserProvider>getBean("currentUser").isPresent() && (!(ServiceLocator.<CurrentUserProvider>getBean("currentUser").isGuest())) && (Sequence.fromIterable(((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(ServiceLocator.<CurrentUserProvider>getBean("currentUser").get())).isNotEmpty());
  }

  @POST
  @Path("/allFeaturesSeen")
  public String post_AllFeaturesSeen() {
    IsNotGuestSecurityConstraint.check();
    // Each unseen feature is saved as seen for the current user, and the reply is the literal OK
    // whatever the count, including zero.
    Sequence.fromIterable(((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(ServiceLocator.<CurrentUserProvider>getBean("currentUser").get())).visitAll(new IVisitor<Feature>() {
      public void visit(Feature it) {
        it.saveAsSeen(ServiceLocator.<CurrentUserProvider>getBean("currentUser").get());
      }
    });
    return "OK";
  }
}
