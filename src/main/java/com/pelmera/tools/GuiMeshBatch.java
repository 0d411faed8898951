package com.pelmera.tools;

//
// GuiMeshBatch
// 
// Merges GuiMeshes together in one big contiguous memory block.
// It is important to pass *all* Meshes at one time, as they will be stacked on top of each other!
//

public class GuiMeshBatch implements MeshCallback {
	
	// --- VARIABLES ------------------------------
	
	// General
	private Logger logger = null;
	private PhoneAbilities settings = null;
	
	// Mesh
	private GuiMesh currentMesh = null;
	private GuiMesh previousMesh = null;
	
	private int meshCount = 0;
	
	// ---- FUNCTIONS ------------------------------
	
	public GuiMeshBatch (Logger logger, PhoneAbilities settings)  {
		this.logger = logger;
		this.settings = settings;
	}
	
	//
	// addGuiMesh ()
	// Merging mechanism. It is important to pass *all* Meshes at one time, as they will be stacked on top of each other!
	//

	public void onMeshReady (GuiMesh mesh, Vector3 offset)  {
		
		logger.log(1, "GuiMeshBatch.addGuiMesh called for mesh #:" + meshCount);
		
		// Every later add allocates a fresh mesh sized for the old content plus the new mesh, and
		// copies both into it.
		if (currentMesh != null)  {
							
			previousMesh = currentMesh;
			
			currentMesh = new GuiMesh(logger, settings);
						
			// Resize
			currentMesh.setPartCount(1);
			currentMesh.setupArray(previousMesh.getQuadCount() + mesh.getQuadCount());
	
			// Copy old content
			if (meshCount > 0)
				currentMesh.appendMesh(previousMesh, null);
			
			// Copy new mesh to end of big mesh
			currentMesh.appendMesh(mesh, offset);
			
			meshCount += 1;
		}
				
		else  {

			meshCount = 0;
			meshCount += 1;
			
			// Writes into the caller's offset, if one is given, so its z becomes 1 for the first mesh.
			if (offset != null)
				offset.z = meshCount;
			
			// Set up possible parts count and new SubObject
			currentMesh = new GuiMesh(logger, settings);
			currentMesh.setPartCount(1);
			currentMesh.setupArray(mesh.getQuadCount());
			
			// Copy only the current mesh's content to this GuiMeshBatch
			currentMesh.appendMesh(mesh, offset);
		}
		
		// VBOs are rebuilt after every add, whichever branch ran.
		currentMesh.createVbos();
	} // AddGuiMesh()
}
