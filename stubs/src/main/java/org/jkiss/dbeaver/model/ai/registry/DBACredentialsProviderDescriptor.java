// Stand-in for the host application: a credentials provider of an AI engine
// (<extension point="org.jkiss.dbeaver.ai.credentialsProvider"><provider id engine label class default/>).
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class DBACredentialsProviderDescriptor {
    /** The provider's implementation class. */
    public static class ObjectType {
        private final String implName;

        ObjectType(String implName) {
            this.implName = implName;
        }

        public String getImplName() {
            return implName;
        }

        @Nullable
        public Class<?> getObjectClass() {
            try {
                // In this stub, the class is found through this class's loader, not through the
                // contributing bundle as under Eclipse, and a class that cannot be found gives
                // null.
                return Class.forName(implName);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    private final String id;
    private final String engineId;
    private final String authTypeName;
    private final ObjectType engineObjectType;
    private final boolean isDefault;

    public DBACredentialsProviderDescriptor(
        @NotNull String id,
        @NotNull String engineId,
        @NotNull String authTypeName,
        @NotNull String implClass,
        boolean isDefault
    ) {
        this.id = id;
        this.engineId = engineId;
        this.authTypeName = authTypeName;
        this.engineObjectType = new ObjectType(implClass);
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public String getEngineId() {
        return engineId;
    }

    public String getAuthTypeName() {
        return authTypeName;
    }

    public ObjectType getEngineObjectType() {
        return engineObjectType;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
