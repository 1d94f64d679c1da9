/*
 * Makes mail send listeners that run caller callbacks under the bean container that was current
 * when the listener was made. ok and error follow the same steps: install the captured container
 * as the thread's local one, let the adapter do its own handling, run the success or error
 * callback inside a transaction, then restore whatever container the thread had before.
 */
package jetbrains.charisma.notifications.mail;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.notifications.MailSendListenerAdapter;
import jetbrains.youtrack.api.notifications.MailSendListenerFactory;
import jetbrains.youtrack.api.notifications.MessageSendListener;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public class MailSendListenerFactoryImpl implements MailSendListenerFactory {
  public MessageSendListener createContainerAwareListener(final _FunctionTypes._void_P1_E0<? super String[]> onSuccess, final _FunctionTypes._void_P1_E0<? super Exception> onError) {
    // Captured here on the creating thread, since ok and error may be called later from a thread
    // with a different local container or none.
    final BeanContainer beanContainer = WebLocalScope.getContainer();
    return new MailSendListenerAdapter() {
      @Override
      public void ok(final String[] recipients) {
        BeanContainer oldContainer = WebLocalScope.getNullableContainer();
        try {
          WebLocalScope.setLocalBeanContainer(beanContainer);
          super.ok(recipients);
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              onSuccess.invoke(recipients);
            }
          });
        } finally {
          // Puts back the thread's previous container, or removes the captured one if there was
          // none, so it does not stay on that thread.
          if (oldContainer != null) {
            WebLocalScope.setLocalBeanContainer(oldContainer);
          } else {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }

      @Override
      public void error(final Exception exception) {
        BeanContainer oldContainer = WebLocalScope.getNullableContainer();
        try {
          WebLocalScope.setLocalBeanContainer(beanContainer);
          super.error(exception);
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              onError.invoke(exception);
            }
          });
        } finally {
          if (oldContainer != null) {
            WebLocalScope.setLocalBeanContainer(oldContainer);
          } else {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
    };
  }
}
