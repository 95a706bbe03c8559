package vellavex.deltamodel;

/**
 * A transformation of a sub model based on a delta model.
 */
public interface IDeltamodelTransformation {

    /**
     * A relation of the sub model to an object outside it.
     */
    final class OpenAssociationInfo {

        private final String _sourceUUID;

        private final String _roleName;

        private final String _targetUUID;

        public OpenAssociationInfo(String sourceUUID, String roleName, String targetUUID) {
            _sourceUUID = sourceUUID;
            _roleName = roleName;
            _targetUUID = targetUUID;
        }

        /**
         * @return the UUID of the object of the sub model
         */
        public String getSourceUUID() {
            return _sourceUUID;
        }

        public String getRoleName() {
            return _roleName;
        }

        /**
         * @return the UUID of the object outside the sub model
         */
        public String getTargetUUID() {
            return _targetUUID;
        }
    }
}
