package net.pelravo.approval

import dagger.Module
import dagger.Provides
import java.io.File
import javax.inject.Singleton
import net.pelravo.approval.db.ApprovalDatabase
import net.pelravo.model.TurquoiseAgentConfig

@Module
class ApprovalDatabaseModule {
    /**
     * The file is named after the agent's username and server, in approvals/ under the working
     * directory.
     */
    @Singleton
    @Provides
    fun provideApprovalDatabase(config: TurquoiseAgentConfig): ApprovalDatabase {
        val name = "${config.license.username}@${config.environment.address}".replace(Regex("[^A-Za-z0-9@.-]"), "_")
        // mkdirs creates approvals/, so the first write does not fail.
        return ApprovalDatabase(File("approvals", "$name.json").also { it.parentFile.mkdirs() })
    }
}
