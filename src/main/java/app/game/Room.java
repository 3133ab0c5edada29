package app.game;

// [SKILL] Skill/room definition; options = action button labels
public final class Room {
    public int id;             // skill template id
    public byte kind;
    public String title;       // (skill) name description
    public int capacity;
    public int width;
    public int height;         // image id drawn as the skill icon
    public Skill[] skills;
    public String[] options;
}
