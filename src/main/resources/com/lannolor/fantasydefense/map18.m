# Stage 18: campaign 3, level 4.
# Format: see unnamed.MapLoader.
size 12 20
theme 17
gold 370
keep 4 7
midrow 10
row ############
row ############
row ############
row ############
row ############
row ############
row ############
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
path 1 20 0 -3 5 0 0 -5 -3 0 0 -2 4 0 0 -3
path 12 16 -3 0 0 -6 -2 0 0 -3
prop 10 11 70
prop 3 14 74
prop 10 19 73
prop 2 18 80
prop 11 7 75
prop 6 13 72
wave 0 3 30
wave 3 2 36
wave 1 4 24
wave 5 2 30
wave 2 4 36
wave 0 5 30
wave 3 5 36
wave 1 6 24
wave 5 3 30
wave 7 1 60
