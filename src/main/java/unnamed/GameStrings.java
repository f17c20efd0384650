/*
 * Holds the game's Chinese display text as public static tables, most of them arrays read by
 * index, plus single prompt strings and one helper that formats a day number. Several tables are
 * parallel and must stay aligned index by index: stratagem names with their descriptions, tactic
 * names with suffixes and descriptions, and category names with the rows of action names. The
 * non-final fields can be reassigned at runtime, and the contents of every array, final or not,
 * can be changed in place.
 */
package unnamed;

public final class GameStrings {
    /**
     * Some names occur twice (马忠, 李丰, 张南), so looking up an index by name finds only the first
     * match, and equal names can belong to different indices.
     */
    public static final String[] personNames = {"刘备", "关羽", "张飞", "简雍", "马腾", "马超", "韩遂", "庞德", "成宜", "程银", "马玩", "梁兴", "孙坚", "吴国太", "孙策", "程普", "黄盖", "韩当", "祖茂", "孙静", "朱治", "吴景", "桓阶", "曹操", "卞氏", "夏侯惇", "夏侯渊", "曹仁", "曹洪", "鲍信", "乐进", "李典", "陈宫", "曹昂", "曹纯", "曹休", "于禁", "袁绍", "颜良", "文丑", "田丰", "朱灵", "吕威璜", "袁熙", "袁谭", "高干", "高览", "淳于琼", "眭元进", "许攸", "逢纪", "陈琳", "郭图", "董昭", "刘氏", "审配", "蒋义渠", "韩莒子", "麴义", "刘表", "张允", "蒯良", "蒯越", "刘琦", "蔡中", "蔡和", "蔡氏", "蔡瑁", "黄祖", "刘磐", "刘焉", "吴懿", "黄权", "刘璝", "刘璋", "吴班", "庞义", "杨怀", "高沛", "严颜", "董卓", "王允", "朱儁", "李肃", "李儒", "徐荣", "皇甫嵩", "曹性", "卢植", "吕布", "宋宪", "侯成", "胡轸", "华雄", "张邈", "杨奉", "董旻", "荀攸", "高顺", "张辽", "华歆", "董承", "李傕", "郭汜", "樊稠", "牛辅", "胡车儿", "张济", "张绣", "贾诩", "邹氏", "公孙度", "公孙恭", "公孙康", "刘岱", "程昱", "袁遗", "桥瑁", "孔融", "王修", "武安国", "太史慈", "管亥", "张鲁", "杨任", "杨松", "杨柏", "阎圃", "刘虞", "田畴", "邹靖", "韩馥", "辛毗", "辛评", "沮授", "荀谌", "张郃", "潘凤", "公孙瓒", "公孙越", "田豫", "严纲", "田楷", "袁术", "俞涉", "纪灵", "袁胤", "张勋", "梁纲", "陈纪", "陈兰", "杨弘", "雷薄", "刘勋", "乐就", "桥蕤", "阎象", "韩胤", "李丰", "孔秀", "何仪", "周仓", "许靖", "廖化", "裴元绍", "刘辟", "龚都", "张杨", "方悦", "卞喜", "王匡", "张燕", "眭固", "穆顺", "韩浩", "韩暹", "陶谦", "张凯", "陈珪", "陈登", "糜竺", "糜芳", "臧霸", "王朗", "孙观", "曹豹", "笮融", "周泰", "张英", "陈横", "孙乾", "周昕", "樊能", "虞翻", "郝萌", "杨丑", "吕岱", "车胄", "蔡邕", "蔡琰", "韩玄", "苏由", "吕旷", "吕翔", "典韦", "毛玠", "刘馥", "傅异", "焦触", "李孚", "黄忠", "崔琰", "钟繇", "荀彧", "凌操", "严白虎", "严兴", "许贡", "陈群", "郭嘉", "许褚", "金旋", "张南", "刘繇", "张任", "张松", "吴兰", "徐晃", "司马朗", "王忠", "伊籍", "满宠", "赵范", "赵云", "陈震", "李严", "程秉", "严畯", "周瑜", "孙瑜", "张昭", "张纮", "吕范", "夏侯恩", "吕虔", "刘晔", "侯选", "马铁", "马休", "杨秋", "王累", "雷铜", "王威", "王粲", "韩嵩", "苏飞", "袁尚", "高柔", "张卫", "杨昂", "魏续", "貂蝉", "蒋干", "吕蒙", "蒋钦", "刘度", "邢道荣", "李恢", "糜氏", "陈矫", "鲁肃", "大乔", "小乔", "甘宁", "张横", "李堪", "王甫", "孟达", "法正", "费诗", "董和", "刘循", "文聘", "向朗", "金袆", "霍峻", "朱然", "宋谦", "孙匡", "孙皎", "孙翊", "孙权", "徐氏", "张承", "陈武", "董袭", "贾华", "潘璋", "曹丕", "夏侯尚", "夏侯德", "张既", "杨修", "李通", "沮鹄", "傅彤", "甄氏", "步骘", "司马懿", "关平", "巩志", "樊氏", "胡班", "徐庶", "刘封", "秦宓", "冷苞", "潘浚", "刘琮", "丁奉", "全琮", "朱桓", "孙尚香", "孙朗", "孙韶", "徐盛", "马忠", "诸葛瑾", "薛综", "李异", "凌统", "陆绩", "陆逊", "骆统", "阚泽", "顾雍", "牛金", "吴质", "孙礼", "曹真", "曹彰", "曹植", "郭淮", "贾达", "蒋济", "刘贤", "陈应", "鲍隆", "魏延", "邓芝", "邓贤", "马岱", "张温", "马良", "马谡", "诸葛亮", "傅士仁", "黄月英", "杨仪", "蒋琬", "廖立", "庞统", "司马孚", "丁仪", "何晏", "郝昭", "张虎", "曹熊", "乐綝", "公孙渊", "卑衍", "杨祚", "贾范", "伦直", "兀突骨", "木鹿大王", "忙牙长", "朵思大王", "朱褒", "孟优", "孟获", "阿会喃", "金环三结", "祝融", "高定", "带来洞主", "鄂焕", "杨锋", "董荼那", "雍凯", "尹默", "王平", "王伉", "向宠", "胡济", "马忠", "高翔", "张苞", "张绍", "张嶷", "张翼", "陈式", "郭攸之", "费袆", "黄崇", "董允", "董厥", "赵统", "赵广", "樊建", "霍弋", "吕凯", "李丰", "刘禅", "谯周", "关索", "关兴", "丁封", "全端", "朱异", "周鲂", "唐咨", "孙桓", "孙登", "张休", "滕胤", "诸葛恪", "留赞", "留略", "陆凯", "毋丘秀", "毋丘俭", "文钦", "尹赏", "王昶", "王基", "王肃", "王经", "王双", "司马昭", "司马师", "司马望", "韩德", "辛敞", "姜维", "胡质", "夏侯玄", "夏侯和", "夏侯威", "夏侯惠", "夏侯楙", "夏侯霸", "桓范", "秦朗", "马遵", "张球", "张缉", "曹宇", "曹叡", "曹羲", "陈泰", "程武", "费耀", "杨阜", "于诠", "王祥", "王浚", "邓艾", "马钧", "胡遵", "谢旌", "冯习", "赵累", "沙摩柯", "张南", "谭雄", "刘巴", "申耽", "申仪"};
    /**
     * The 47 entries include 46 city names at indices 1 to 46, for example index 24 is 成都.
     */
    public static final String[] placeNames = {"", "襄平", "北平", "蓟", "晋阳", "南皮", "邺", "平原", "北海", "下邳", "小沛", "濮阳", "陈留", "许昌", "汝南", "武威", "天水", "安定", "长安", "弘农", "洛阳", "上庸", "汉中", "梓潼", "成都", "江州", "永安", "建宁", "云南", "宛", "新野", "襄阳", "江陵", "江夏", "武陵", "零陵", "桂阳", "长沙", "寿春", "庐江", "建业", "吴", "会稽", "柴桑", "建安", "南海", "夷州"};
    /**
     * Indices 0 to 4 give the possible outcomes of a search, from finding nothing to finding a
     * treasure.
     */
    public static final String[] searchResults = {"一无所获!", "征得粮草:", "获得黄金", "偶遇贤才", "寻得宝物."};

    static {
        // Unused.
        String[] lordNames = {"刘备", "曹操", "袁绍", "孙坚", "董卓", "丁原"};
    }

    /**
     * Rows have different lengths: row 3, the internal-affairs results, has 8 entries and every
     * other row has 5, so bounds checks must use each row's own length. The row order (march,
     * alliance, recruit, internal affairs, market, sowing discord) does not follow categoryNames.
     */
    public static final String[][] commandResultTexts = {
            // 出征结果
            {"末将即刻出发!", "无目标城池!", "誓死拿下敌军城池!", "", ""},
            // 结盟结果
            {"成功结盟", "同盟失败", "", "", ""},
            // 登用结果
            {"登用成功", "登用失败", "武将的忠诚度提高!", " 吾誓与此城同命!", "此城乃君主治所!"},
            // 内政结果
            {"本城开垦度上升 ", "城市的商业度提升 ", "此城田土广辟", "防灾能力值提升  ", "本城人口增加 ", "此城人民丰赡", "此城无惧水旱", "此城户口殷盛"},
            // 集市结果
            {"交易成功", "成功购得武器", "马匹", "武将智力提高 ", "体力恢复 "},
            // 离间、招揽结果
            {"离间失败", "被离间成功,忠诚降低 ", "招揽失败", "招揽成功", "破坏"},
    };
    /**
     * This table and stratagemDescriptions both hold 16 entries in the same order. Add, remove or
     * reorder entries in both together.
     */
    public static final String[] stratagemNames = {"火计", "陷阱", "虚兵", "要击", "乱水", "火箭", "共杀", "伪击转杀", "笼络", "落石", "连环", "十面埋伏", "水攻", "连弩", "劫火", "奇门遁甲"};
    /**
     * Five battle orders; index 4, 计策, is the stratagem order.
     */
    public static final String[] orderNames = {"前进", "待机", "撤退", "包围", "计策"};
    public static final String[] troopTypeNames = {"", "平军", "水军", "山军"};

    static {
        // Unused.
        String[] seasonNames = {"春", "夏", "秋", "冬"};
    }

    /**
     * Both this table and verticalPositions hold exactly two entries, usable with a 0 or 1 index.
     */
    public static final String[] sideNames = {"左", "右"};
    public static final String[] verticalPositions = {"上", "下"};
    /**
     * Index 0 is the unification victory text and index 1 the defeat text; the leading space is
     * part of each string.
     */
    public static String[] endingMessages = {" 经过多年征战,终于实现了宇内混一!", " 势力被消灭了,全国局势仍处于混乱之中..."};
    /**
     * tacticNames, tacticSuffixes and tacticDescriptions each hold 6 entries in the same order,
     * so a change to one needs the matching change in the others.
     */
    public static final String[] tacticNames = {"咒缚", "挑战", "连弩", "呐喊", "火矢", "爆炎"};
    /**
     * Each entry is one character, and indices 0 and 2 are a single space.
     */
    public static final String[] tacticSuffixes = {" ", "咒", " ", "弩", "士", "火"};
    /**
     * After the blank at index 0, entries come in pairs: odd indices 1, 3, 5 report an enemy
     * general killed, captured or fled, and the following even index reports the same fate for
     * one's own general.
     */
    public static final String[] battleResultMessages = {"", "击毙敌将!", "我方武将阵亡!", "擒获敌将!", "我方武将被俘!", "敌将逃窜!", "我方武将已撤退!"};
    public static final String[] settingNames = {"音乐", "音效", "音量"};
    public static final String[] toggleNames = {"开启", "关闭"};
    /**
     * Five levels, ordered from weakest (微) at index 0 to strongest (强) at index 4.
     */
    public static final String[] levelNames = {"微", "低", "中", "高", "强"};
    /**
     * Each description ends with its mobility cost, from 4 (index 2) up to 12 (indices 12 and 14);
     * in this file the costs exist only as text.
     */
    public static final String[] stratagemDescriptions = {"用于平原,树林的敌军.需机动力:6", "用于山地,树林的敌军.减少敌将的体力.需机动力:5", "用于山地,树林的敌军,限制敌军移动.需机动力:4", "用于山地,树林的敌军,武力低的武将使用效果不好.需机动力:6", "用于水中的敌军.需机动力:7", "用于主将,减少军粮.需机动力:8", "用于两支以上相邻的敌军,而且一支必须在山地,我军必须与山地军相邻.需机动力:8", "用于城中的敌军,但必须与敌军相邻.需机动力:8", "笼络敌军中忠诚低的武将.需机动力:10", "我军在山地或城中,敌军相邻.杀伤敌兵,减少敌将体力.需机动力:10", "用于两支以上的相邻敌军,而且一支必须在水中.限制复数敌军的行动.需机动力:10", "我军在树林中,施用此计,我军自损100兵,但如果敌军进入此树林,则伤亡惨重.需机动力:10", "用于两支以上相邻的敌军,而且一支必须在水中.需机动力:12", "适用于守城,对敌军造成大伤害.需机动力:10", "用于两支以上相邻的敌军,而且一支在平原或树林.需机动力:12", "用于山地,树林,平原的敌军.限制敌军移动,且日减100兵.需机动力:10"};
    /**
     * Costs rise with the index: 3, 5, 7, 8, 10 and 12 stratagem points.
     */
    public static final String[] tacticDescriptions = {"限制敌将行动.耗费3个计策点", "向敌将发出单挑邀请.耗费5个计策点", "箭手射程增加.耗费7个计策点", "全军攻击力增加.耗费8个计策点", "箭手攻击力大大增加.耗费10个计策点", "利用火器攻击敌军.耗费12个计策点"};
    /**
     * Index 1 is armour; the other four entries are weapons.
     */
    public static final String[] equipmentGainedTexts = {"获得兵器 青釭剑", "获得防具 龙鳞宝铠", "获得兵器 倚天剑", "获得兵器 七星剑", "获得兵器 龙牙刀"};
    public static String surrenderMessage = "君主不能投降!";
    public static String selectSuccessorPrompt = "选择继位君主";
    public static String selectRecruitPrompt = "选择登用武将";
    public static String selectCustomGeneralPrompt = "选择自建武将";
    public static String appointCustomLordPrompt = "任命自建君主";
    public static String selectEmptyCityPrompt = "选择一个空城建都";
    /**
     * Indices 0 and 1 carry the same tag.
     */
    public static final String[] sourceTags = {"(网)", "(网)", "(临)"};
    public static final String[] difficultyNames = {"初级难度", "中级难度", "高级难度"};
    /**
     * Entry i names the category whose actions are row i of actionNames, for example index 3, 外交,
     * pairs with the single action 同盟.
     */
    public static final String[] categoryNames = {"军事", "人事", "内政", "外交", "计谋", "集市", "系统"};
    /**
     * Rows hold 5, 4, 4, 1, 2, 4 and 4 actions, so an action index is only valid against its own
     * row's length.
     */
    public static final String[][] actionNames = {
            {"移动", "战争", "征兵", "输送", "情报"},
            {"搜索", "登用", "奖赏", "任命"},
            {"开垦", "劝商", "治水", "巡查"},
            {"同盟"},
            {"离间", "招揽"},
            {"金粮", "武器", "学院", "医馆"},
            {"存储", "读取", "音乐", "退出"},
    };
    public static final String[] generalActions = {"创建武将", "删除武将"};
    public static final String[] connectionOptions = {"GPRS连接", "移动梦网代理"};
    public static final String[] purchaseOptions = {"购入粮食", "购入金子"};
    /**
     * Both directions state the same 75 gold to 100 grain ratio.
     */
    public static final String[] exchangeRates = {"75金兑100米", "100米兑75金"};
    public static final String[] weaponTypes = {"剑", "刀", "矛", "防具"};
    public static final String[] commandNames = {"移动", "计策", "攻击", "情报", "撤退", "待机"};

    static {
        // Unused.
        String[] soldierTypeNames = {"体", "骑", "弓", "步"};
        String[] troopNames = {"武 将", "骑 兵", "弓 兵", "步 兵"};
        String[] statNames = {"体力", "武力", "计点", "己兵", "敌兵"};
    }

    /**
     * Gold, grain and action points, in that order; not final, so the array itself can be
     * replaced.
     */
    public static String[] resourceNames = {"金", "粮", "行动力"};
    public static String retreatMessage = "我军撤退";
    /**
     * Six duel moves, from 牵制 at index 0 to surrender (投降) at index 5.
     */
    public static final String[] duelMoveNames = {"牵制", "攻击", "全力", "劝降", "逃跑", "投降"};
    public static final String[] scenarioTexts = {"190年  18路诸侯反董卓", "更多年代下载"};

    /**
     * Wraps the number without any range check, so 3 gives "第3日" and 0 or a negative number is
     * formatted the same way.
     */
    public static final String formatDay(int day) {
        return "第" + day + "日";
    }
}
