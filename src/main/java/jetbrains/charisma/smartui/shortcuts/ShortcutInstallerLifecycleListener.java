/*
 * At application start, applies the current custom shortcuts inside a transaction. If that throws,
 * the failure is logged as a warning and the serverShortcuts property of the applicationMetaData
 * entity is set to null.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShortcutInstallerLifecycleListener extends AppLifecycleListenerAdapter {
    protected static Log log = LogFactory.getLog(ShortcutInstallerLifecycleListener.class);

    public void start() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                try {
                    // Exceptions of any type are caught, so a failed apply is not propagated out
                    // of start.
                    ShortcutsUtil.applyCurrent();
                } catch (Exception e){
                    if (log.isWarnEnabled()){
                        log.warn("Failed to apply custom shortcuts", e);
                    }

                    // Runs in the same _Txn.run block as the failed apply and clears the stored
                    // server shortcuts.
                    PrimitiveAssociationSemantics.set(
                            ((Entity) ServiceLocator.getBean("applicationMetaData")),
                            "serverShortcuts", null, String.class);
                }
            }
        });
    }
}
